// Stand-in for the host IDE's API: a side window of the IDE (e.g. the chat); its owner says how to show it.
package com.intellij.openapi.wm

import javax.swing.SwingUtilities

class ToolWindow internal constructor(private val show: () -> Unit) {
  /** Shows the window, then runs [runnable]; on the UI thread. */
  fun activate(runnable: Runnable?) {
    SwingUtilities.invokeLater {
      show()
      runnable?.run()
    }
  }
}
