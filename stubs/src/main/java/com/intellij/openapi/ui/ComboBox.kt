// Stand-in for the host IDE's API: a plain Swing combo box.
package com.intellij.openapi.ui

import javax.swing.ComboBoxModel
import javax.swing.JComboBox

open class ComboBox<E>(model: ComboBoxModel<E>) : JComboBox<E>(model)
