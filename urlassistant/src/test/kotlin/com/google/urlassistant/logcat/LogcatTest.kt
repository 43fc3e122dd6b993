/*
 * Checks that readAppLinksLogcat reads lines from a logcat source, here redirected to a temporary
 * file through the stubs.logcat.file property. Each line's message goes to a callback, and reading
 * goes on until the callback returns false.
 */
package com.google.urlassistant.logcat

import com.android.ddmlib.AndroidDebugBridge
import com.android.tools.idea.logcat.service.LogcatService
import com.google.urlassistant.waitFor
import com.google.urlassistant.withProperty
import java.nio.file.Files
import java.nio.file.StandardOpenOption.APPEND
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class LogcatTest {
  @Test
  fun readsAppLinksLogcat() {
    val log = Files.createTempFile("logcat", ".txt")
    withProperty("stubs.logcat.file", log.toString()) {
      // The list is thread-safe because the callback appends on an IO thread while the test thread
      // reads it.
      val seen = CopyOnWriteArrayList<String>()
      runBlocking {
        val job = launch(Dispatchers.IO) {
          readAppLinksLogcat(LogcatService(), AndroidDebugBridge.getConnectedDevice()!!) {
            seen += it.message
            // Returning false on the first START line stops reading, which lets the job finish.
            !it.message.startsWith("START")
          }
        }
        // Both lines are appended on each poll until something arrives; lines written after
        // reading stops are never seen, so exactly two messages are recorded.
        waitFor {
          Files.writeString(log, "other\n12-16 12:00:00.000 100 101 I ActivityManager: START dat=https://a/\n", APPEND)
          seen.isNotEmpty()
        }
        // Fails after 5 seconds instead of hanging if reading never stops.
        withTimeout(5_000) { job.join() }
      }
      // For the formatted line only the text after "ActivityManager: " is kept, while the plain
      // line passes through whole.
      assertEquals(listOf("other", "START dat=https://a/"), seen)
    }
    Files.delete(log)
  }
}
