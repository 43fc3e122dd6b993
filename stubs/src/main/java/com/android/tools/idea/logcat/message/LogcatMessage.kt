// Stand-in for the IDE's logcat support: one line of a device's log. In `threadtime` format
// (`MM-DD HH:MM:SS.mmm PID TID L TAG: message`) its level, tag and message are read from it; other lines
// have no level or tag and the whole line as message.
package com.android.tools.idea.logcat.message

data class LogcatMessage(val line: String) {
  private val match = THREADTIME.matchEntire(line)

  val level: Char? get() = match?.groupValues?.get(1)?.single()
  val tag: String? get() = match?.groupValues?.get(2)?.trim()
  val message: String get() = match?.groupValues?.get(3) ?: line

  private companion object {
    val THREADTIME = Regex("""\d\d-\d\d\s+\d\d:\d\d:\d\d\.\d+\s+\d+\s+\d+\s+([VDIWEFA])\s+(.*?):\s(.*)""")
  }
}
