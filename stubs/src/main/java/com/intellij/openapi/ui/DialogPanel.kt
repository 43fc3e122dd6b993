// Stand-in for the host IDE's API: the panel built by the Kotlin UI DSL (`panel { … }`).
package com.intellij.openapi.ui

import java.awt.LayoutManager
import javax.swing.JPanel

open class DialogPanel(layout: LayoutManager? = null) : JPanel(layout)
