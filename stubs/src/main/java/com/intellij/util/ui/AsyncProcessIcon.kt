// Stand-in for the host IDE's API: a spinning "busy" indicator; it animates only while it is showing.
package com.intellij.util.ui

import java.awt.BasicStroke
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.JComponent
import javax.swing.Timer
import javax.swing.UIManager

open class AsyncProcessIcon(name: String, private val diameter: Int = 16) : JComponent() {
  private var angle = 0
  private val timer = Timer(80) {
    angle = (angle + 30) % 360
    repaint()
  }

  init {
    this.name = name
    isOpaque = false
  }

  override fun getPreferredSize(): Dimension = Dimension(diameter + 4, diameter + 4)

  override fun getMinimumSize(): Dimension = preferredSize

  override fun addNotify() {
    super.addNotify()
    timer.start()
  }

  override fun removeNotify() {
    timer.stop()
    super.removeNotify()
  }

  /**
   * Draws one rotating 270-degree arc, whereas IntelliJ's AsyncProcessIcon steps through a series
   * of process icons.
   */
  override fun paintComponent(g: Graphics) {
    val g2 = g.create() as Graphics2D
    try {
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
      g2.color = UIManager.getColor("Label.foreground") ?: java.awt.Color.GRAY
      g2.stroke = BasicStroke(diameter / 8f)
      val x = (width - diameter) / 2
      val y = (height - diameter) / 2
      g2.drawArc(x, y, diameter, diameter, angle, 270)
    } finally {
      g2.dispose()
    }
  }

  class Big(name: String) : AsyncProcessIcon(name, 32)
}
