/*
 * Wraps summarizing the content of a URL as an agent tool with a fixed name, and its annotation
 * text describes the brief summary it returns. Both display methods pass only the URL into
 * localized running and completed messages. Each handler request yields a
 * UrlPurposeSummarizerHandler built from the given context and arguments.
 */
package com.google.urlassistant.agent.tools

import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.google.urlassistant.util.UrlAssistantBundle
import org.jetbrains.annotations.Nls

@ToolDescription(summary = "Summarize the contents of the given URL briefly and conclude its general purpose.", examples = [])
@ToolResult(description = "A brief summary of the URL's content and one-sentence of its general purpose")
class UrlBriefSummarizerTool: Tool<UrlBriefSummarizerArgs> {
  override val name: String
    get() = "url_brief_summarizer"

  override fun getRunningDisplayText(args: UrlBriefSummarizerArgs): @Nls String {
    return UrlAssistantBundle.message("url.assistant.agent.tool.urlSummarizer.running", args.url)
  }

  override fun getCompletedDisplayText(args: UrlBriefSummarizerArgs): @Nls String {
    return UrlAssistantBundle.message("url.assistant.agent.tool.urlSummarizer.completed", args.url)
  }

  /**
   * The tool keeps no state of its own, so each handler gets its own context and args.
   */
  override fun createHandler(context: ToolContext, args: UrlBriefSummarizerArgs): ToolHandler {
    return UrlPurposeSummarizerHandler(context, args)
  }
}
