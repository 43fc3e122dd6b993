// Stand-in for the host IDE's API: a blank icon, used as the placeholder for every named icon.
package com.intellij.util.ui

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

class EmptyIcon @JvmOverloads constructor(private val size: Int = 16, private val description: String = "") : Icon {
  override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}

  override fun getIconWidth(): Int = size

  override fun getIconHeight(): Int = size

  override fun toString(): String = description.ifEmpty { "EmptyIcon($size)" }
}
