// Stand-in for the host IDE's API: insets and borders (no scaling).
package com.intellij.util.ui

import java.awt.Insets
import javax.swing.border.Border
import javax.swing.border.EmptyBorder

object JBUI {
  /**
   * Returns plain Insets, whereas IntelliJ's JBUI.insets returns JBInsets.
   */
  @JvmStatic
  fun insets(all: Int): Insets = Insets(all, all, all, all)

  @JvmStatic
  fun insets(topBottom: Int, leftRight: Int): Insets = Insets(topBottom, leftRight, topBottom, leftRight)

  @JvmStatic
  fun insets(top: Int, left: Int, bottom: Int, right: Int): Insets = Insets(top, left, bottom, right)

  @JvmStatic
  fun insetsBottom(bottom: Int): Insets = Insets(0, 0, bottom, 0)

  @JvmStatic
  fun insetsRight(right: Int): Insets = Insets(0, 0, 0, right)

  object Borders {
    @JvmStatic
    fun empty(): Border = EmptyBorder(0, 0, 0, 0)

    @JvmStatic
    fun empty(all: Int): Border = EmptyBorder(all, all, all, all)
  }
}
