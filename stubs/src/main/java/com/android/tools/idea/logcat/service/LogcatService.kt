// Stand-in for the IDE's logcat support: reads a device's log. The stand-in device's log is the text file
// named by the setting `stubs.logcat.file` (one log line per line; unset = an empty log).
package com.android.tools.idea.logcat.service

import com.android.tools.idea.logcat.message.LogcatMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.TimeSource

class LogcatService {
  /**
   * A cold flow of the device's log lines, read while it is collected for at most [duration]: the lines
   * already in the log (unless [newMessagesOnly]), then each line as it is appended. Cancelling the
   * collection stops the reading.
   */
  fun readLogcat(serialNumber: String, apiLevel: Int, duration: Duration, newMessagesOnly: Boolean): Flow<LogcatMessage> =
    flow {
      val file = System.getProperty("stubs.logcat.file")?.let(::File) ?: return@flow
      val deadline = TimeSource.Monotonic.markNow() + duration
      var position = if (newMessagesOnly && file.isFile) file.length() else 0L
      val partial = ByteArrayOutputStream()
      while (true) {
        val length = if (file.isFile) file.length() else 0L
        if (length < position) position = 0L // the log was cleared
        if (length > position) {
          val bytes = RandomAccessFile(file, "r").use { input ->
            input.seek(position)
            ByteArray((length - position).toInt()).also { input.readFully(it) }
          }
          position = length
          for (byte in bytes) {
            if (byte == '\n'.code.toByte()) {
              emit(LogcatMessage(partial.toString(Charsets.UTF_8).removeSuffix("\r")))
              partial.reset()
            } else {
              partial.write(byte.toInt())
            }
          }
        }
        val remaining = -deadline.elapsedNow()
        if (!remaining.isPositive()) break
        delay(minOf(remaining, POLL_INTERVAL))
      }
    }.flowOn(Dispatchers.IO)

  companion object {
    private val POLL_INTERVAL = 100.milliseconds
  }
}
