// Stand-in for the host IDE's API (helper of the stand-ins only): the settings that keep the file chooser,
// input dialogs, popups and notifications from blocking a headless or test run, and a record of what was shown.
// Settings: `stubs.ui.silent=true` shows no windows (implied when the JVM is headless); `stubs.messages.input`
// answers input dialogs; `stubs.fileChooser.path` answers the file chooser (empty: cancel).
package com.intellij.openapi.ui

import java.awt.GraphicsEnvironment
import java.util.concurrent.CopyOnWriteArrayList

object StandInUi {
  /** Every message dialog, notification and opened web page, as "title: text", oldest first. */
  @JvmField
  val shown: MutableList<String> = CopyOnWriteArrayList()

  /** True when no window may be shown: a headless JVM, or `stubs.ui.silent=true`. */
  val isSilent: Boolean
    get() = GraphicsEnvironment.isHeadless() || System.getProperty("stubs.ui.silent").toBoolean()

  /** The value of the stand-in setting `stubs.<name>`, or null if it is not set. */
  fun setting(name: String): String? = System.getProperty("stubs.$name")

  fun record(title: String, text: String) {
    shown.add("$title: $text")
    if (isSilent) System.err.println("[ui] $title: $text")
  }
}
