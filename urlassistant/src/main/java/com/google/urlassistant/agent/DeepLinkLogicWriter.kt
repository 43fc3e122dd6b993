package com.google.urlassistant.agent

import com.android.studio.ml.gradle.buildsystem.GradleBuildTool
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.Tool
import com.google.urlassistant.agent.tools.UrlBriefSummarizerTool
import com.google.urlassistant.util.AgentUtils
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.serialization.Serializable

/**
 * Base of the two code-writing sub-agents ([LogicImplementationSubAgent] and
 * [LogicGenerationSubAgentV1]): the tools of their inner agent, its prompt, the build result it
 * reaches, and the closing message that tells the manager what to call next.
 *
 * @param fileSummaries the files found by code discovery, path to summary.
 * @param launchFailed true when the last launch verification reported that the screen did not open.
 * @param logcatAnalysis what launch verification read from logcat after that failure, if anything.
 * @param updatesManifest also make the module's manifest route the URL to the target.
 * @param reviewToolName the tool that reviews and builds the changes after this one, or null when
 *   the manager goes on to launch verification as soon as the build passes.
 */
open class DeepLinkLogicWriter(
  private val requirement: String,
  private val launchableTargetName: String,
  private val sampleUrl: String,
  private val project: Project,
  private val fileSummaries: () -> Map<String, String>,
  private val launchFailed: () -> Boolean,
  private val logcatAnalysis: () -> String?,
  private val updatesManifest: Boolean,
  private val reviewToolName: String?,
) {
  /** [followUpRequest] is set only for a follow-up request of the user. */
  @Serializable class Args(val followUpRequest: String? = null)

  companion object {
    private val codeToolNames =
      setOf(
        "code_search",
        "grep",
        "list_files",
        "resolve_symbol",
        "find_usages",
        "find_files",
        "analyze_current_file",
        "get_gradle_artifact_from_file",
        "get_assemble_task_for_artifact",
        "gradle_build",
        "read_file",
        "write_file",
      )
  }

  /** Null until a gradle_build response is seen in the current run; the last one counts. */
  private var buildSucceeded: Boolean? = null

  /** The code tools among [available], with gradle_build and url_brief_summarizer always present. */
  protected fun selectTools(available: Collection<Tool<*>>): Set<Tool<*>> {
    val tools: MutableList<Tool<*>> = available.filter { it.name in codeToolNames }.toMutableList()
    if (tools.none { it.name == "gradle_build" }) {
      tools.add(GradleBuildTool())
    }
    if (tools.none { it.name == "url_brief_summarizer" }) {
      tools.add(UrlBriefSummarizerTool())
    }
    return tools.toSet()
  }

  /**
   * One run of the sub-agent. [request] is the user's follow-up text, or null (or blank) for the initial
   * request and for fixes after a failed launch. [runAgent] runs the inner agent on a prompt.
   */
  fun run(
    request: String?,
    runAgent: suspend (Prompt) -> Flow<Content>,
  ): Flow<Content> = flow {
    val followUpRequest = request?.takeIf { it.isNotBlank() }
    buildSucceeded = null
    emitAll(
      runAgent(createPrompt(followUpRequest))
        .onEach { captureBuildState(it) }
        .map { dropFinalResponseFlag(it) }
    )
    emit(Content.TextContent("\n\n"))
    emit(AgentUtils.agentOnlyMessage(nextStepText()))
  }

  private fun nextStepText(): String {
    val buildNote =
      when (buildSucceeded) {
        true -> "The code changes are done and the build finished successfully."
        false -> "The code changes are done, but the last build failed."
        null -> "No build was run after the code changes."
      }
    return when {
      reviewToolName != null ->
        "$buildNote\nYou, as manager agent, should call `$reviewToolName` tool next to review the changes and build the project."
      buildSucceeded == true ->
        "$buildNote\nYou, as manager agent, should call `launch_verification` tool next to verify the deep link opens the expected screen."
      else ->
        "$buildNote\nThe deep link logic cannot be verified without a successful build.\n" +
          "You, as manager agent, should stop verification, explain the remaining issues shown above to the user, " +
          "and encourage them to follow up in the chat."
    }
  }

  private fun captureBuildState(content: Content) {
    if (content is Content.FunctionCallResponse && content.call.name == "gradle_build") {
      buildSucceeded = content.textResponse?.contains("successfully") ?: false
    }
  }

  /** Only the closing message of this sub-agent may end its turn, not the inner agent's answer. */
  private fun dropFinalResponseFlag(content: Content): Content =
    if (content is Content.TextContent && content.metadata["IS_FINAL_AGENT_RESPONSE"] == true) {
      content.copy(metadata = content.metadata - "IS_FINAL_AGENT_RESPONSE")
    } else {
      content
    }

  private fun createPrompt(followUpRequest: String?): Prompt {
    val promptBuilder = PromptBuilderImpl(project)
    promptBuilder.userMessage { text(instructions(), emptyList()) }
    promptBuilder.userMessage { text(context(followUpRequest), emptyList()) }
    val task =
      when {
        followUpRequest != null ->
          "<Task>Change the deep link logic for URLs like '$sampleUrl' as the user asks: $followUpRequest. Then build.</Task>"
        launchFailed() ->
          "<Task>Fix the deep link logic so that URLs like '$sampleUrl' open the expected screen. Then build.</Task>"
        else -> "<Task>$requirement. Then build.</Task>"
      }
    promptBuilder.userMessage { text(task, emptyList()) }
    return AgentUtils.checkContextSharing(project, promptBuilder.build())
  }

  private fun instructions(): String {
    val steps =
      mutableListOf(
        "Find out what the URL is about: call `url_brief_summarizer` with \"$sampleUrl\". " +
          "If that fails, work from the URL's path segments and query parameters alone.",
        "Learn how the app navigates: start from the files under \"Files found by code discovery\", and use " +
          "`code_search`, `grep`, `list_files` and `read_file` for anything else you need (activities, fragments, " +
          "navigation graphs, Compose destinations, view models, data classes, URL helpers).",
        "Choose the screen that best shows the URL's content, and the values it needs (ids, names, filters) " +
          "that the URL carries in its path or query.",
        "Change the code: in $launchableTargetName, or in the component it hands navigation to, read the " +
          "incoming intent's data URI when the activity is created and when a new intent arrives, extract those " +
          "values, and open the chosen screen with them. With Jetpack Navigation or Compose Navigation, declare " +
          "the deep link on the destination and pass the values as navigation arguments. A URL without the " +
          "expected values keeps the activity's usual behaviour.",
      )
    if (updatesManifest) {
      steps.add(
        "Check the module's AndroidManifest.xml: $launchableTargetName needs an <intent-filter> with the action " +
          "android.intent.action.VIEW, the categories android.intent.category.DEFAULT and " +
          "android.intent.category.BROWSABLE, and <data> elements for the scheme, host and path (path, " +
          "pathPrefix or pathPattern) of URLs like \"$sampleUrl\". For http and https URLs the filter also needs " +
          "android:autoVerify=\"true\". Add or complete such a filter only where none matches the URL yet, and " +
          "leave the rest of the manifest as it is."
      )
    }
    steps.add(
      "Edit files with care: `read_file` a file right before changing it, then `write_file` its complete new content."
    )
    steps.add(
      "Build: after your changes, call `gradle_build`. When the build fails, find the cause, fix it and build " +
        "again. After 3 failed builds, stop and list the remaining errors for the user. Never remove existing " +
        "features to make the build pass."
    )
    return buildString {
      appendLine("You are an Android engineer who adds deep link handling to an existing app.")
      appendLine()
      appendLine("### Goal")
      appendLine(requirement)
      appendLine("The app must open the content that URLs like \"$sampleUrl\" point to, starting from $launchableTargetName.")
      appendLine()
      appendLine("### Steps")
      steps.forEachIndexed { index, step -> appendLine("${index + 1}. $step") }
      appendLine()
      appendLine("### Rules")
      appendLine("- Reuse the app's existing screens and navigation; do not build new UI.")
      appendLine("- Write complete, working code: no placeholders, no TODO comments, no invented APIs or data.")
      appendLine("- Declare what you use and add every import your code needs.")
      appendLine("- Keep the visibility of existing declarations and the app's existing behaviour.")
      appendLine("- Prefer small changes. If a change would rewrite much existing code, look for a smaller one.")
      append("- If part of the work cannot be done in code, explain clearly what the developer has to do by hand.")
    }
  }

  private fun context(followUpRequest: String?): String = buildString {
    appendLine("### Files found by code discovery")
    val summaries = fileSummaries()
    if (summaries.isEmpty()) {
      appendLine("None. Search the code yourself.")
    } else {
      summaries.forEach { (path, summary) -> appendLine("- `$path`: $summary") }
    }
    if (launchFailed()) {
      appendLine()
      appendLine("### Last launch verification")
      appendLine("The expected screen did NOT open when a URL like \"$sampleUrl\" was launched.")
      val analysis = logcatAnalysis()
      if (analysis.isNullOrBlank()) {
        appendLine("No logcat analysis is available; check the intent handling and the navigation path again.")
      } else {
        appendLine("Logcat analysis: $analysis")
      }
      appendLine("Fix this cause first.")
    }
    if (followUpRequest != null) {
      appendLine()
      appendLine("### Follow-up request from the user")
      appendLine(followUpRequest)
    }
  }.trimEnd()
}
