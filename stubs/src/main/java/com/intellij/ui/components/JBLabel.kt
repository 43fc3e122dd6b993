// Stand-in for the host IDE's API: a plain Swing label.
package com.intellij.ui.components

import javax.swing.Icon
import javax.swing.JLabel

open class JBLabel : JLabel {
  constructor(text: String?) : super(text)

  constructor(icon: Icon?) : super(icon)

  constructor(text: String?, icon: Icon?, horizontalAlignment: Int) : super(text, icon, horizontalAlignment)
}
