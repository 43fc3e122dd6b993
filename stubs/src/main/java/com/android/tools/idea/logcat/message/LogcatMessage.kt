// Stand-in for the IDE's logcat support: one line of a device's log. Of a line in `threadtime` format
// (`MM-DD HH:MM:SS.mmm PID TID L TAG: message`) the message is the text after the tag; other lines are all message.
package com.android.tools.idea.logcat.message

class LogcatMessage(line: String) {
  val message: String = THREADTIME.matchEntire(line)?.groupValues?.get(1) ?: line

  private companion object {
    val THREADTIME = Regex("""\d\d-\d\d\s+\d\d:\d\d:\d\d\.\d+\s+\d+\s+\d+\s+[VDIWEFA]\s+.*?:\s(.*)""")
  }
}
