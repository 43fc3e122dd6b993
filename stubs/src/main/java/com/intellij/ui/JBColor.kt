// Stand-in for the host IDE's API: a color with a light and a dark variant.
package com.intellij.ui

import java.awt.Color
import javax.swing.UIManager

open class JBColor(regular: Int, dark: Int) : Color(if (isDark()) dark else regular) {
  companion object {
    /** The theme's color for [key] if the look and feel defines it, else the light or dark value. */
    @JvmStatic
    fun namedColor(key: String, light: Int, dark: Int): Color = UIManager.getColor(key) ?: JBColor(light, dark)

    /** A theme counts as dark when its panel background is dark. */
    private fun isDark(): Boolean {
      val background = UIManager.getColor("Panel.background") ?: return false
      val hsb = Color.RGBtoHSB(background.red, background.green, background.blue, null)
      return hsb[2] < 0.5f
    }
  }
}
