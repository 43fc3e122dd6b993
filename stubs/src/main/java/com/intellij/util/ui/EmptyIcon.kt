// Stand-in for the host IDE's API: a blank 16x16 icon, the placeholder for every named icon.
package com.intellij.util.ui

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

class EmptyIcon : Icon {
  override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}

  override fun getIconWidth(): Int = 16

  override fun getIconHeight(): Int = 16
}
