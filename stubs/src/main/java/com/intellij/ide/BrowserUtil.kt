// Stand-in for the host IDE's API: opens a web page in the system browser (only recorded when no window may
// be shown, see StandInUi).
package com.intellij.ide

import com.intellij.openapi.ui.StandInUi
import java.awt.Desktop
import java.net.URI

object BrowserUtil {
  @JvmStatic
  fun browse(url: String) {
    StandInUi.record("browse", url)
    if (StandInUi.isSilent || !Desktop.isDesktopSupported()) return
    val desktop = Desktop.getDesktop()
    if (desktop.isSupported(Desktop.Action.BROWSE)) {
      runCatching { desktop.browse(URI(url)) }.onFailure { System.err.println("Cannot open $url: $it") }
    }
  }
}
