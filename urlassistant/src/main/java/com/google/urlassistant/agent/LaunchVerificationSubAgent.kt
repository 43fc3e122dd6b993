/*
 * Shows the user an adb command that opens a sample URL in the target activity. It then runs a
 * restricted LLM agent that asks whether the expected screen opened and, if the user says no,
 * reads logcat. Callers must call setEnvironment before a handler runs, because the handler reads
 * the model and configs set there. Each run clears the stored answer and analysis, watches the
 * agent's stream for the ask_user reply and collects its text, then parses a JSON logcat analysis
 * when the answer was no. The run ends with one agent-only message telling the managing agent how
 * to proceed, or with none if no yes or no was captured.
 */
package com.google.urlassistant.agent

import com.android.studio.ml.device.LogcatTool
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.AgentTool
import com.google.aiplugin.agents.AgentToolHandler
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.NoArgs
import com.google.aiplugin.agents.RunConfig
import com.google.aiplugin.agents.ToolsProvider
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ui.AskUserTool
import com.google.aiplugin.agents.tools.ui.AskUserToolState
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.urlassistant.AppLinksAnalyticsProvider
import com.google.urlassistant.util.AgentUtils
import com.google.wireless.android.sdk.stats.AppLinksAssistantEvent
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.net.URI
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onEach
import org.jetbrains.annotations.VisibleForTesting

/**
 * Sub-agent that asks the user to verify the app launch and analyzes logcat if the expected screen did not open.
 */
class LaunchVerificationSubAgent(
  requirement: String,
  moduleName: String,
  launchableTargetName: String,
  private val sampleUrl: String,
  private val project: Project,
) : AgentTool<NoArgs> {
  /**
   * Tool name under which the managing agent calls this sub-agent.
   */
  override val name: String = "launch_verification"
  override val description: String = "Verify the app launch and check for issues."
  private val logger = Logger.getInstance(LaunchVerificationSubAgent::class.java)
  private val activityFullName = launchableTargetName
  /**
   * Resolved on first use, which is when the first run builds its instruction text; falls back to
   * the literal "Not provided" when AgentUtils finds no application id for the module.
   */
  private val packageName by lazy { AgentUtils.getApplicationId(project, moduleName) ?: "Not provided" }

  /**
   * Read-only view of the last captured answer; null before any run, after reset, or when the
   * user's answer was neither yes nor no.
   */
  val userConfirmation: UserConfirmation?
    get() = currentUserConfirmation

  /**
   * Set only when the user answered no and the agent's text held a parsable JSON analysis;
   * otherwise it stays null from the reset at the start of the run.
   */
  var logcatAnalysis: String? = null

  private var currentUserConfirmation: UserConfirmation? = null

  /**
   * Only these two answers are recorded; any other ask_user reply leaves the confirmation null.
   */
  enum class UserConfirmation {
    YES,
    NO,
  }

  /**
   * The handler ignores its arguments and reads the lateinit model and configs, so setEnvironment
   * must run first or an uninitialized property exception is thrown.
   */
  override fun createHandler(
    context: ToolContext,
    args: NoArgs,
  ): AgentToolHandler {
    return object : AgentToolHandler {
      override suspend fun run(context: InvocationContext): Flow<Content> {
        return runLaunchVerification(context, model, runConfig, generationConfig)
      }
    }
  }

  /**
   * Built once at construction from the project's tools, so tools the project adds later are not
   * seen by this agent.
   */
  private val llmAgent: LlmAgent = run {
    val originalTools = ToolsProvider.getTools(project)

    val toolsList = originalTools.toMutableList()

    // Tools are matched by name, so an existing ask_user or read_logcat from the project is kept
    // instead of a second instance being added.
    if (toolsList.none { it.name == "ask_user" }) {
      toolsList.add(AskUserTool())
    }

    if (toolsList.none { it.name == "read_logcat" }) {
      toolsList.add(LogcatTool())
    }

    // The LlmAgent only gets the ask_user and read_logcat tools.
    val toolsForLlm = toolsList.filter { it.name == "ask_user" || it.name == "read_logcat" }.toSet()

    LlmAgent(
      tools = toolsForLlm,
    )
  }

  /**
   * The reply format requested after a no answer is what parseJsonOutput later reads, so the
   * logcat_analysis key here must stay in step with LogcatAnalysis.
   */
  private val promptTemplate =
    """
  You are a logcat analysis assistant.

  You start by asking the user to confirm whether the expected screen is open using the `ask_user` tool with parameters:
  question = "Is the expected screen open after you launch the app and run the given adb command?"
  answer_type = "single_choice",
  options = ["Yes", "No"]

  * **If the user answers "Yes":**
    * You can exit.
  * **If the user answers "No":**
    * Use `read_logcat` tool to capture the error logs.
    Note: Only use `read_logcat` AFTER the user answers "No" to the `ask_user` confirmation. Do not run it before asking.
    * If `read_logcat` fails with an error stating no running devices were found, explicitly tell the user: "No running device found. Please manually launch the app on an emulator or physical device and try again."
    * Output the analysis of the potential causes of the expected screen not being open only based on the `read_logcat` response. If there are not enough logs, suggest the developer to add more logs.
      The analysis should be displayed as code.
      The code is a markdown block starting from "```json" and closing with backticks "```". For example:
  <Code>
  ```json
  {
      "logcat_analysis": "<the related causes found from logcat, and suggestions>"
  }
  ```
  </Code>

  Note: You only have `ask_user` and `read_logcat` tool. You don't have any tool to read code and write code.
  Note: You only run `ask_user` tool to confirm screen opening with the specified arguments. Never use it for other questions.

  """.trimIndent()

  private lateinit var model: Model
  private lateinit var runConfig: RunConfig
  private lateinit var generationConfig: GenerationConfig

  /**
   * Must be called before any handler runs; a later call replaces the values used by subsequent
   * runs.
   */
  fun setEnvironment(
    model: Model,
    runConfig: RunConfig,
    generationConfig: GenerationConfig,
  ) {
    this.model = model
    this.runConfig = runConfig
    this.generationConfig = generationConfig
  }

  /**
   * Clears results from a previous run so a new run cannot report a stale answer or analysis.
   */
  fun reset() {
    logcatAnalysis = null
    currentUserConfirmation = null
  }

  @VisibleForTesting
  fun runLaunchVerification(
    context: InvocationContext,
    model: Model,
    runConfig: RunConfig,
    generationConfig: GenerationConfig,
  ): Flow<Content> = flow {
    // Runs inside the flow builder, so state is cleared only when collection starts, not when the
    // flow is created.
    reset()
    val instructions =
      """
      |
      |### Launch verification
      |
      |* Please launch the app again on a connected emulator or device.
      |* Then, run the following ADB command to verify the apps opens the expected screen:
      |  ```bash
      |  adb shell am start \
      |  -n $packageName/$activityFullName \
      |  -d '$sampleUrl' \
      |  -a android.intent.action.VIEW \
      |  -c android.intent.category.BROWSABLE
      |  ```
      |* You can also use Step 4 in the App Links Assistant ("Create Applink" wizard) to test more URLs with `$activityFullName` selected.
      """.trimMargin()
    // Emitted before the agent starts, so the user sees the command before the ask_user question
    // appears.
    emit(
      Content.TextContent(
        text = instructions,
      ),
    )

    // The check below throws IllegalStateException from the flow only when some message uses files
    // as context and context sharing is off; a prompt without such files passes regardless of the
    // setting.
    val prompt =
      PromptBuilderImpl(project).apply {
        userMessage {
          text(populateAgentPromptTemplate(), emptyList())
        }
      }.build()
    // check whether context sharing is allowed
    check(
      prompt.messages.none { message ->
        message.chunks.any { it.filesUsed.isNotEmpty() } ||
          (message is Prompt.ContextMessage && message.files.any { !it.attachedByUser })
      } ||
        ContextSharingSettingsProvider.isContextSharingAllowed(project),
    ) {
      "User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context."
    }

    // Accumulates every text chunk the agent streams, across all its turns, so the JSON block can
    // be found after the stream ends.
    val responseText = StringBuilder()
    // onEach records the ask_user answer as each item passes through, before it is re-emitted
    // downstream, so the confirmation is known once emitAll returns.
    emitAll(
      llmAgent
        .run(context, model, prompt, runConfig, generationConfig)
        .onEach { content ->
          captureConfirmationChoice(content)
          when (content) {
            is Content.TextContent -> {
              responseText.append(content.text)
            }
            else -> {}
          }
        },
    )

    // The field is overwritten only when parsing yields a value; a failed parse leaves it null.
    if (currentUserConfirmation == UserConfirmation.NO) {
      parseJsonOutput(responseText.toString())?.let { logcatAnalysis = it }
    }

    // If neither branch matches, for example because the user was never asked or gave another
    // answer, no closing message is emitted.
    if (currentUserConfirmation == UserConfirmation.YES) {
      emit(
        Content.TextContent(
          text =
            """
      |<AgentOnlyMessage>
      |
      |Above are the messages shown to user.
      |
      |The expected screen is SUCCESSFULLY OPEN.
      |
      |You, as manager agent, should congrats the user and stop the task.
      |${getAppLinksInstruction()}
      |
      |</AgentOnlyMessage>
      """.trimMargin(),
        ).let {
          // Keeps the existing metadata and adds a flag marking this message as the sub-agent's
          // final response.
          it.copy(
            metadata = it.metadata + mapOf("IS_FINAL_AGENT_RESPONSE" to true),
          )
        },
      )
    } else if (currentUserConfirmation == UserConfirmation.NO) {
      emit(
        Content.TextContent(
          text =
            """
      |<AgentOnlyMessage>
      |
      |Above are the messages shown to user.
      |
      |The expected screen is NOT OPEN.
      |I have shared the logcat error message to the `logic_implementation` tool.
      |
      |You, as manager agent, should call `logic_implementation` tool next to fix the error.
      |
      |</AgentOnlyMessage>
      """.trimMargin(),
        ).let {
          it.copy(
            metadata = it.metadata + mapOf("IS_FINAL_AGENT_RESPONSE" to true),
          )
        },
      )
    }
  }

  private fun populateAgentPromptTemplate() =
    promptTemplate
      .replace("{activityFullName}", activityFullName)
      .replace("{sampleUrl}", sampleUrl)
      .replace("{packageName}", packageName)

  /**
   * Only ask_user function responses with a text body are considered. The body is parsed as an
   * answered state and its first answer is matched case-insensitively, so "Yes" and "YES" both set
   * YES.
   */
  internal fun captureConfirmationChoice(content: Content) {
    when (content) {
      is Content.FunctionCallResponse -> {
        if (content.call.name == "ask_user") {
          content.textResponse?.let { json ->
            try {
              val answer =
                Gson().fromJson(
                  json,
                  AskUserToolState.Answered::class.java,
                ).answers.firstOrNull()

              // Analytics is recorded before the match, using the raw answer.
              logAnalytics(answer)

              // A null first answer throws here inside the try; the error is logged and the
              // confirmation stays as it was.
              when (answer!!.lowercase()) {
                "yes" -> {
                  currentUserConfirmation = UserConfirmation.YES
                }

                "no" -> {
                  currentUserConfirmation = UserConfirmation.NO
                }
              }
            } catch (e: Exception) {
              logger.error("Error parsing AskUserTool response", e)
            }
          }
        }
      }
      else -> {
      }
    }
  }

  private fun parseJsonOutput(text: String): String? {
    // AgentUtils pulls the fenced json block out of the whole response text before Gson reads it.
    val cleanedJson = AgentUtils.extractJsonBlock(text)
    // Any exception while parsing is logged as a warning and turned into null, so a malformed
    // reply does not stop the run.
    return try {
      Gson()
        .fromJson(
          cleanedJson,
          LogcatAnalysis::class.java,
        ).logcatAnalysis
    } catch (e: Exception) {
      logger.warn("Failed to parse LogcatAnalysis JSON", e)
      null
    }
  }

  private fun getAppLinksInstruction(): String {
    // A malformed sample URL makes the URI constructor throw; the exception is caught and the URL
    // is treated as having no host, which also yields an empty string.
    val uri = try { URI(sampleUrl) } catch (e: Exception) { null }
    val scheme = uri?.scheme
    val domain = uri?.host

    if (domain == null || (!scheme.equals("https", ignoreCase = true) && !scheme.equals("http", ignoreCase = true))) {
      return ""
    }

    return """
      |You should also tell the user:
      |"For a full App Link implementation, you need to add an `intent-filter` for $activityFullName in `AndroidManifest.xml`,
      |and host https://$domain/.well-known/assetlinks.json.
      |These are required to direct web URLs to your app from the browser or other apps.
      |You can go back to App Links Assistant to complete these steps and perform end to end tests there."
      """.trimMargin()
  }

  /**
   * Matching is case-insensitive; a null answer or any other answer records no event.
   */
  private fun logAnalytics(answer: String?) {
    if (answer.equals("Yes", ignoreCase = true)) {
      AppLinksAnalyticsProvider.trackEvent(
        AppLinksAssistantEvent.EventSource.DLLA_APP_SCREEN_OPEN_CONFIRMATION,
        AppLinksAssistantEvent.EventState.OPENED,
        project,
      )
    } else if (answer.equals("No", ignoreCase = true)) {
      AppLinksAnalyticsProvider.trackEvent(
        AppLinksAssistantEvent.EventSource.DLLA_APP_SCREEN_OPEN_CONFIRMATION,
        AppLinksAssistantEvent.EventState.FAILED,
        project,
      )
    }
  }

  /**
   * Maps the logcat_analysis key that the prompt asks the agent to output.
   */
  private data class LogcatAnalysis(
    @SerializedName("logcat_analysis")
    val logcatAnalysis: String,
  )
}
