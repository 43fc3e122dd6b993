// Stand-in for the host IDE's API: message and input dialogs. Message dialogs are never modal, so they never
// block; input dialogs are answered by the setting `stubs.messages.input`, else (when windows may be shown)
// asked with a plain Swing dialog, else cancelled.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import java.awt.KeyboardFocusManager
import javax.swing.Icon
import javax.swing.JOptionPane
import javax.swing.SwingUtilities

object Messages {
  @JvmStatic
  fun showMessageDialog(project: Project?, message: String, title: String, icon: Icon?) {
    StandInUi.record(title, message)
    if (StandInUi.isSilent) return
    SwingUtilities.invokeLater {
      val pane = JOptionPane(message, JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION, icon)
      val dialog = pane.createDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow, title)
      dialog.isModal = false
      dialog.isVisible = true
    }
  }

  /** The text entered, or null when cancelled. */
  @JvmStatic
  fun showInputDialog(project: Project?, message: String, title: String, icon: Icon?): String? {
    StandInUi.setting("messages.input")?.let { return it }
    if (StandInUi.isSilent) return null
    return JOptionPane.showInputDialog(
      KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow,
      message, title, JOptionPane.QUESTION_MESSAGE, icon, null, null,
    ) as String?
  }
}
