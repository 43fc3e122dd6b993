// Stand-in for the host IDE's API: a plain Swing combo box.
package com.intellij.openapi.ui

import javax.swing.ComboBoxModel
import javax.swing.JComboBox

open class ComboBox<E> : JComboBox<E> {
  constructor() : super()

  constructor(model: ComboBoxModel<E>) : super(model)
}
