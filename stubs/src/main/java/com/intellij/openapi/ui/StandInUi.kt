// Stand-in for the host IDE's API (helper of the stand-ins only): the settings that keep dialogs, the file
// chooser, popups and notifications from blocking a headless or test run, and a record of what was shown.
//
// Settings (JVM system properties):
// - stubs.ui.silent=true      show no windows (messages and notifications are only recorded and printed);
//                             implied when the JVM is headless
// - stubs.messages.input=TEXT answer every Messages.showInputDialog with TEXT
// - stubs.dialog.ok=true|false answer every DialogWrapper.showAndGet with OK (if enabled) or Cancel
// - stubs.fileChooser.path=P  answer every FileChooser.chooseFile with the file or folder P (empty: cancel)
package com.intellij.openapi.ui

import java.awt.GraphicsEnvironment
import java.util.concurrent.CopyOnWriteArrayList

object StandInUi {
  /** Every message dialog and notification shown, as "title: text", oldest first. */
  @JvmField
  val shown: MutableList<String> = CopyOnWriteArrayList()

  /** True when no window may be shown: a headless JVM, or `stubs.ui.silent=true`. */
  @JvmStatic
  val isSilent: Boolean
    get() = GraphicsEnvironment.isHeadless() || System.getProperty("stubs.ui.silent").toBoolean()

  /** The value of the stand-in setting `stubs.<name>`, or null if it is not set. */
  @JvmStatic
  fun setting(name: String): String? = System.getProperty("stubs.$name")

  @JvmStatic
  fun record(title: String?, text: String) {
    val line = if (title.isNullOrEmpty()) text else "$title: $text"
    shown.add(line)
    if (isSilent) System.err.println("[ui] $line")
  }
}
