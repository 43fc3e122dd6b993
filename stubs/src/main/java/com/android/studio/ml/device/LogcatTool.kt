// Stand-in for the IDE's AI assistant: the `read_logcat` tool, which answers with the last lines of the
// connected device's log (the file named by `stubs.logcat.file`), or an error when no device is connected.
package com.android.studio.ml.device

import com.android.ddmlib.AndroidDebugBridge
import com.android.tools.idea.logcat.service.LogcatService
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

data class LogcatArgs(val maxLines: Int = 200)

class LogcatTool : Tool<LogcatArgs> {
  override val name: String = "read_logcat"

  override fun getRunningDisplayText(args: LogcatArgs) = "Reading logcat"

  override fun getCompletedDisplayText(args: LogcatArgs) = "Read logcat"

  override fun createHandler(context: ToolContext, args: LogcatArgs): ToolHandler = object : ToolHandler {
    override suspend fun run(): String {
      val device = AndroidDebugBridge.getConnectedDevice() ?: return "Error: no running devices found."
      val file = System.getProperty(LogcatService.LOGCAT_FILE_PROPERTY)?.let(::File)
      if (file == null || !file.isFile) return "The log of ${device.serialNumber} is empty."
      val lines = withContext(Dispatchers.IO) { file.readLines() }.takeLast(args.maxLines)
      return lines.joinToString("\n")
    }
  }
}
