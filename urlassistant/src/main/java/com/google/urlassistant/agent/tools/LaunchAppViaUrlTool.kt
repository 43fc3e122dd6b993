/*
 * Exposes launching an Android app through a URL as an agent tool. The annotations carry its prose
 * description, and the name property returns a fixed identifier string. The two display methods
 * build localized status texts from the same arguments. The launch itself is left to the handler
 * that createHandler returns.
 */
package com.google.urlassistant.agent.tools

import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.google.urlassistant.util.UrlAssistantBundle
import org.jetbrains.annotations.Nls

@ToolDescription(
  summary = "Launch app on device or emulator via app links.",
  description = "This tool launches an Android app on a connected device or emulator using a specified URL. " +
    "It requires the package name of the app, the activity to launch, and the URL to be opened.",
  examples = [],
)
@ToolResult(description = "Returns an immediate confirmation that the command was sent and a message you should present to the user for them to check the launched screen.")
class LaunchAppViaUrlTool: Tool<LaunchAppViaUrlArgs> {
  override val name: String
    get() = "launch_app_via_url"

  /**
   * Package name, activity name and URL go to the bundle message in this order, and the completed
   * text below passes them in the same order.
   */
  override fun getRunningDisplayText(args: LaunchAppViaUrlArgs): @Nls String {
    return UrlAssistantBundle.message("url.assistant.agent.tool.launchAppViaUrl.running", args.packageName, args.activityName, args.url)
  }

  override fun getCompletedDisplayText(args: LaunchAppViaUrlArgs): @Nls String {
    return UrlAssistantBundle.message("url.assistant.agent.tool.launchAppViaUrl.completed", args.packageName, args.activityName, args.url)
  }

  /**
   * Each call builds a new handler bound to this context and these arguments.
   */
  override fun createHandler(context: ToolContext, args: LaunchAppViaUrlArgs): ToolHandler {
    return LaunchAppViaUrlHandlerImpl(context, args)
  }
}
