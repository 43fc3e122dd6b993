// Stand-in for the host IDE's API: the warning strips shown above a diff.
package com.intellij.diff.tools.util

import java.awt.BorderLayout
import java.awt.Color
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

object DiffNotifications {
  @JvmStatic
  fun createNotification(text: String): JComponent = JPanel(BorderLayout()).apply {
    background = Color(0xFFF6DD)
    border = BorderFactory.createEmptyBorder(4, 8, 4, 8)
    add(JLabel(text).apply { foreground = Color.BLACK }, BorderLayout.CENTER)
  }
}
