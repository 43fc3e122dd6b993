// Stand-in for the host IDE's API: the grey message a component paints while it is empty.
package com.intellij.util.ui

import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.UIManager

class StatusText(private val owner: Component) {
  var text: String = ""
    set(value) {
      field = value
      owner.repaint()
    }

  /** Paints [text] centered horizontally near the top of [component]. */
  fun paint(component: Component, g: Graphics) {
    if (text.isEmpty()) return
    val g2 = g.create() as Graphics2D
    try {
      g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
      g2.color = UIManager.getColor("TextField.inactiveForeground") ?: java.awt.Color.GRAY
      g2.font = component.font
      val metrics = g2.fontMetrics
      val x = if (component is javax.swing.text.JTextComponent) component.insets.left
              else maxOf(0, (component.width - metrics.stringWidth(text)) / 2)
      val top = if (component is javax.swing.JComponent) component.insets.top else 0
      val y = if (component is javax.swing.text.JTextComponent) (component.height + metrics.ascent - metrics.descent) / 2
              else top + metrics.ascent + 8
      g2.drawString(text, x, y)
    } finally {
      g2.dispose()
    }
  }
}
