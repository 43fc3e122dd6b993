// Stand-in for the host IDE's API: shows notifications as small plain Swing windows in the corner of the active
// window that close by themselves after a few seconds; they never block. Each is also recorded (StandInUi.shown)
// and, when no window may be shown, only printed.
package com.intellij.notification

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.StandInUi
import java.awt.BorderLayout
import java.awt.KeyboardFocusManager
import java.awt.Toolkit
import javax.swing.BorderFactory
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JWindow
import javax.swing.SwingUtilities
import javax.swing.Timer
import javax.swing.UIManager

interface Notifications {
  object Bus {
    private const val SHOW_MILLIS = 6000

    @JvmStatic
    fun notify(notification: Notification, project: Project?) {
      StandInUi.record(notification.groupId, notification.content)
      if (StandInUi.isSilent) return
      SwingUtilities.invokeLater { show(notification) }
    }

    private fun show(notification: Notification) {
      val owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow
      val window = JWindow(owner)
      val label = JLabel("<html><b>${notification.groupId}</b><br>${notification.content}</html>")
      window.contentPane = JPanel(BorderLayout()).apply {
        background = UIManager.getColor("ToolTip.background") ?: background
        border = BorderFactory.createCompoundBorder(
          BorderFactory.createLineBorder(UIManager.getColor("Component.borderColor") ?: java.awt.Color.GRAY),
          BorderFactory.createEmptyBorder(8, 12, 8, 12),
        )
        add(label, BorderLayout.CENTER)
      }
      window.pack()
      val bounds = owner?.bounds ?: java.awt.Rectangle(Toolkit.getDefaultToolkit().screenSize)
      window.setLocation(bounds.x + bounds.width - window.width - 16, bounds.y + bounds.height - window.height - 16)
      window.isVisible = true
      Timer(SHOW_MILLIS) { window.dispose() }.apply { isRepeats = false }.start()
    }
  }
}
