package com.google.urlassistant.logcat

import com.android.tools.idea.logcat.message.LogcatMessage
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes

/** How long one read of the device's logcat lasts at most. */
internal val logcatDuration: Duration = 2.minutes

/** Receives the logcat lines read for the URL assistant. */
fun interface AppLinksLogLineListener {
  /** Returns true to keep reading, false to stop. */
  fun onLogLine(message: LogcatMessage): Boolean
}
