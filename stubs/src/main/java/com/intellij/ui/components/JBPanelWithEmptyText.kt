// Stand-in for the host IDE's API: a plain Swing panel that paints a message while it has no children.
package com.intellij.ui.components

import com.intellij.util.ui.StatusText
import java.awt.Graphics
import javax.swing.JPanel

open class JBPanelWithEmptyText : JPanel() {
  private val emptyText = StatusText(this)

  fun withEmptyText(text: String): JBPanelWithEmptyText {
    emptyText.text = text
    return this
  }

  override fun paintComponent(g: Graphics) {
    super.paintComponent(g)
    if (componentCount == 0) emptyText.paint(this, g)
  }
}
