package com.google.urlassistant.agent.tools

import com.android.ddmlib.AndroidDebugBridge
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Opens [LaunchAppViaUrlArgs.url] in the given activity of the given app on the connected device,
 * the way a browser hands a link to the app, and reports what the device answered.
 */
class LaunchAppViaUrlHandlerImpl(
  context: ToolContext,
  private val args: LaunchAppViaUrlArgs,
) : ToolHandler {
  override suspend fun run(): String =
    withContext(Dispatchers.IO) {
      val device =
        AndroidDebugBridge.getConnectedDevice()
          ?: return@withContext "Error: No running device found. Ask the user to start an emulator or connect a device, launch the app, and try again."
      val command =
        "am start -n ${args.packageName}/${args.activityName} -d ${quoteForShell(args.url)} " +
          "-a android.intent.action.VIEW -c android.intent.category.BROWSABLE"
      val output =
        try {
          device.executeShellCommand(command).trim()
        } catch (e: Exception) {
          return@withContext "Error: The launch command could not be sent to ${device.serialNumber}: ${e.message}"
        }
      if (output.lineSequence().any { it.trimStart().startsWith("Error") }) {
        "Error: The device could not launch the URL:\n$output"
      } else {
        "The launch command was sent to ${device.serialNumber}:\n$output\n" +
          "Ask the user to check whether the expected screen is open on the device."
      }
    }

  /** Single-quotes [value] so the device shell passes it to `am` unchanged. */
  private fun quoteForShell(value: String): String = "'" + value.replace("'", "'\\''") + "'"
}
