/*
 * Acts as the `launch_verification` tool. Each run clears the previous result and first shows the
 * user an ADB command. It then runs an inner LlmAgent that can launch the URL, ask the user
 * whether the screen opened, and read logcat. While that agent's output streams through, ask_user
 * responses are inspected to record a Yes or No answer, and all text is collected. After a No, the
 * collected text is parsed for a JSON logcat analysis. The run ends with an agent-only message
 * telling the manager what to call next. userConfirmation and logcatAnalysis describe the last run
 * only once its flow has been fully collected.
 */
package com.google.urlassistant.agent

import com.android.studio.ml.device.LogcatTool
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.AgentTool
import com.google.aiplugin.agents.AgentToolHandler
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolsProvider
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ui.AskUserToolState
import com.google.aiplugin.agents.tools.ui.AskUserToolV1
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.studiobot.agentsdk.tools.NoArgs
import com.google.urlassistant.AppLinksAnalyticsProvider
import com.google.urlassistant.agent.LaunchVerificationSubAgent.UserConfirmation
import com.google.urlassistant.agent.tools.LaunchAppViaUrlTool
import com.google.urlassistant.util.AgentUtils
import com.google.wireless.android.sdk.stats.AppLinksAssistantEvent
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.net.URI
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onEach

/**
 * The `launch_verification` tool of [DeepLinkLogicAgentV1]: launches [sampleUrl] in
 * [launchableTargetName] of the app built from module [moduleName] on a connected device, asks the
 * user whether the expected screen opened and, if not, analyzes logcat for [LogicGenerationSubAgentV1].
 */
class LaunchVerificationSubAgentV1(
  private val requirement: String,
  private val moduleName: String,
  private val launchableTargetName: String,
  private val sampleUrl: String,
  private val project: Project,
) : AgentTool<NoArgs> {
  /**
   * The manager's prompt and the writer's closing messages call this tool by this exact name.
   */
  override val name: String = "launch_verification"
  override val description: String =
    "Launch the URL in the app, let the user confirm the expected screen opened, and analyze logcat if not."
  private val logger = Logger.getInstance(LaunchVerificationSubAgentV1::class.java)

  /** The user's answer in the last run; null before an answer and after [reset]. */
  var userConfirmation: UserConfirmation? = null
    /**
     * Only captureConfirmationChoice and reset change it, so outside readers see only the recorded
     * Yes/No answer or null.
     */
    private set

  /** Set after a "No" answer when the inner agent produced an analysis. */
  var logcatAnalysis: String? = null
    private set

  /**
   * Uses the project's ask_user and read_logcat tools when ToolsProvider supplies them, and
   * otherwise falls back to new default instances. LaunchAppViaUrlTool is always a fresh instance.
   * These three tools are the ones agentPromptText tells the model it has.
   */
  private val llmAgent: LlmAgent = run {
    val provided = ToolsProvider.getTools(project)
    val tools = mutableListOf<Tool<*>>()
    tools.add(provided.firstOrNull { it.name == "ask_user" } ?: AskUserToolV1())
    tools.add(provided.firstOrNull { it.name == "read_logcat" } ?: LogcatTool())
    tools.add(LaunchAppViaUrlTool())
    LlmAgent(extraTools = tools.toSet())
  }

  /**
   * The tool takes no arguments, so every call runs the same verification.
   */
  override fun createHandler(context: ToolContext, args: NoArgs): AgentToolHandler {
    return object : AgentToolHandler {
      override suspend fun run(context: InvocationContext): Flow<Content> {
        return runLaunchVerification(context)
      }
    }
  }

  fun reset() {
    userConfirmation = null
    logcatAnalysis = null
  }

  fun runLaunchVerification(context: InvocationContext): Flow<Content> = flow {
    // Clearing first means that a run in which the user never answers ends in the null branch, not
    // with a stale answer from an earlier run.
    reset()
    val packageName = AgentUtils.getApplicationId(project, moduleName)
    // This is emitted before the agent starts because the agent's prompt refers to "the ADB
    // command above".
    emit(Content.TextContent(manualLaunchText(packageName)))

    val promptBuilder = PromptBuilderImpl(project)
    promptBuilder.userMessage { text(agentPromptText(packageName), emptyList()) }
    val prompt = AgentUtils.checkContextSharing(project, promptBuilder.build())

    // Collects text from the whole agent run, not just the final answer. extractJsonBlock then has
    // to find the analysis inside it.
    val responseText = StringBuilder()
    emitAll(
      llmAgent.run(context, prompt = prompt).onEach { content ->
        captureConfirmationChoice(content)
        if (content is Content.TextContent) {
          responseText.append(content.text)
        }
      }
    )

    // Any other outcome leaves logcatAnalysis null, as reset set it.
    if (userConfirmation == UserConfirmation.NO) {
      logcatAnalysis = parseLogcatAnalysis(responseText.toString())
    }
    val nextStep =
      when (userConfirmation) {
        UserConfirmation.YES ->
          "The expected screen is SUCCESSFULLY OPEN.\n" +
            "You, as manager agent, should congratulate the user and stop the task.\n" +
            appLinkNote()
        UserConfirmation.NO ->
          "The expected screen is NOT OPEN.\n" +
            "I have shared the logcat analysis with the `logic_generation` tool.\n" +
            "You, as manager agent, should call `logic_generation` tool next to fix the error."
        null ->
          "The user did not confirm whether the expected screen opened.\n" +
            "You, as manager agent, should stop verification and invite the user to report the result in a follow-up."
      }
    // Sent as an agent-only message so the manager, not the user, receives the routing
    // instruction.
    emit(AgentUtils.agentOnlyMessage(nextStep))
  }

  /**
   * If packageName is null, the command keeps the "<applicationId>" placeholder. With
   * "com.example.app" it becomes "-n com.example.app/" followed by launchableTargetName.
   */
  private fun manualLaunchText(packageName: String?): String {
    val launchLine =
      if (packageName != null) "* I'll open the URL in the app on a connected emulator or device."
      else "* The app's application id is not known yet, so please launch the URL yourself."
    return """
      |
      |### Launch verification
      |
      |$launchLine
      |* You can also run this ADB command to open `$sampleUrl` in the app:
      |  ```bash
      |  adb shell am start \
      |  -n ${packageName ?: "<applicationId>"}/$launchableTargetName \
      |  -d '$sampleUrl' \
      |  -a android.intent.action.VIEW \
      |  -c android.intent.category.BROWSABLE
      |  ```
      |
      """
      .trimMargin()
  }

  /**
   * When the application id is unknown, step 1 tells the model not to launch. Verification then
   * depends on the user running the ADB command shown earlier.
   */
  private fun agentPromptText(packageName: String?): String {
    val launchStep =
      if (packageName != null) {
        """
        |1. Launch the URL in the app: call `launch_app_via_url` once with
        |   packageName = "$packageName", activityName = "$launchableTargetName", url = "$sampleUrl".
        |   If it reports that no running device was found, tell the user: "No running device found. Please start an emulator or connect a device, launch the app, and run the ADB command above."
        """
          .trimMargin()
      } else {
        "1. The app's application id is unknown, so do not call `launch_app_via_url`; the user launches the URL with the ADB command above."
      }
    return """
      |You check whether a deep link opens the expected screen of an Android app.
      |The developer's request was: $requirement.
      |
      |$launchStep
      |2. Ask the user with the `ask_user` tool, with exactly these parameters:
      |   question = "Did the expected screen open for $sampleUrl?"
      |   answer_type = "single_choice"
      |   options = ["Yes", "No"]
      |3. If the user answers "Yes", you are done.
      |4. If the user answers "No", call `read_logcat` to read the app's recent logs. Then explain, from those logs only, why the expected screen did not open. If the logs say too little, suggest logs the developer could add.
      |   Give the analysis as a markdown code block starting with "```json" and closing with "```", for example:
      |<Code>
      |```json
      |{
      |  "logcat_analysis": "<the causes found in logcat, and suggestions>"
      |}
      |```
      |</Code>
      |
      |Note: You only have the `launch_app_via_url`, `ask_user` and `read_logcat` tools; you cannot read or write code.
      |Note: Use `ask_user` only for the question above, and `read_logcat` only after the user answered "No".
      """
      .trimMargin()
  }

  private fun appLinkNote(): String {
    val uri = try { URI(sampleUrl) } catch (e: Exception) { null }
    val scheme = uri?.scheme?.lowercase()
    val host = uri?.host
    if (host == null || (scheme != "http" && scheme != "https")) return ""
    return """
      |You should also tell the user:
      |"To open web URLs like this one from the browser and other apps without a chooser, the app must be verified for $host:
      |host https://$host/.well-known/assetlinks.json for this app, and keep android:autoVerify="true" on the intent filter of $launchableTargetName.
      |You can go back to the URL assistant to check the web association and test more URLs."
      """
      .trimMargin()
  }

  /**
   * Reads only ask_user responses and takes the first answer, compared case-insensitively. Answers
   * other than yes or no leave the state unchanged. When several answers arrive, the last Yes or
   * No wins, and each one is tracked.
   */
  private fun captureConfirmationChoice(content: Content) {
    if (content !is Content.FunctionCallResponse || content.call.name != "ask_user") return
    val json = content.textResponse ?: return
    val answer =
      try {
        // Parse errors are logged and treated as no answer, so a malformed response cannot fail
        // the flow.
        Gson().fromJson(json, AskUserToolState.Answered::class.java)?.answers?.firstOrNull()
      } catch (e: Exception) {
        logger.warn("Failed to parse the ask_user response", e)
        null
      }
    when (answer?.lowercase()) {
      "yes" -> {
        userConfirmation = UserConfirmation.YES
        trackAnswer(AppLinksAssistantEvent.EventState.OPENED)
      }
      "no" -> {
        userConfirmation = UserConfirmation.NO
        trackAnswer(AppLinksAssistantEvent.EventState.FAILED)
      }
    }
  }

  private fun trackAnswer(state: AppLinksAssistantEvent.EventState) {
    AppLinksAnalyticsProvider.trackEvent(
      AppLinksAssistantEvent.EventSource.DLLA_APP_SCREEN_OPEN_CONFIRMATION,
      state,
      project,
    )
  }

  /**
   * Any failure, from the JSON block lookup or from Gson, is logged and gives null. The NO message
   * is still sent, and the writer then reports that no analysis is available.
   */
  private fun parseLogcatAnalysis(text: String): String? =
    try {
      Gson().fromJson(AgentUtils.extractJsonBlock(text), LogcatAnalysis::class.java)?.logcatAnalysis
    } catch (e: Exception) {
      logger.warn("Failed to parse the logcat analysis JSON", e)
      null
    }

  /**
   * Maps the "logcat_analysis" key that the prompt asks the model to produce.
   */
  private data class LogcatAnalysis(
    @SerializedName("logcat_analysis") val logcatAnalysis: String?,
  )
}
