// Stand-in for the host IDE's API: a plain Swing text field that paints a placeholder while empty.
package com.intellij.ui.components

import com.intellij.util.ui.StatusText
import java.awt.Graphics
import javax.swing.JTextField

open class JBTextField : JTextField() {
  val emptyText: StatusText = StatusText(this)

  override fun paintComponent(g: Graphics) {
    super.paintComponent(g)
    if (text.isEmpty() && !isFocusOwner) emptyText.paint(this, g)
  }
}
