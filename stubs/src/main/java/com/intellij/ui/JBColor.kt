// Stand-in for the host IDE's API: colors with a light and a dark variant.
package com.intellij.ui

import java.awt.Color
import javax.swing.UIManager

object JBColor {
  /** The theme's color for [key] if the look and feel defines it, else [light] or, on a dark theme, [dark]. */
  @JvmStatic
  fun namedColor(key: String, light: Int, dark: Int): Color {
    UIManager.getColor(key)?.let { return it }
    // A theme counts as dark when its panel background is dark.
    val background = UIManager.getColor("Panel.background") ?: return Color(light)
    return Color(if (Color.RGBtoHSB(background.red, background.green, background.blue, null)[2] < 0.5f) dark else light)
  }
}
