// Stand-in for the host IDE's API: a side window of the IDE (e.g. the chat), holding one component.
package com.intellij.openapi.wm

import java.awt.Window
import javax.swing.JComponent
import javax.swing.SwingUtilities

class ToolWindow internal constructor(val id: String, val component: JComponent) {
  /** Brings the window holding [component] to the front (if it is shown), then runs [runnable]; on the UI thread. */
  fun activate(runnable: Runnable?) {
    SwingUtilities.invokeLater {
      val window: Window? = SwingUtilities.getWindowAncestor(component)
      if (window != null) {
        window.isVisible = true
        window.toFront()
        component.requestFocusInWindow()
      }
      runnable?.run()
    }
  }
}
