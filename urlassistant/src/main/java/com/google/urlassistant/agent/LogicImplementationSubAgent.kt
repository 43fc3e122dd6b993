package com.google.urlassistant.agent

import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.Model
import com.google.aiplugin.agents.AgentTool
import com.google.aiplugin.agents.AgentToolHandler
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.RunConfig
import com.google.aiplugin.agents.ToolsProvider
import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.Flow

/**
 * The `logic_implementation` tool of [DeepLinkLogicAgent]: writes the code that makes
 * [launchableTargetName] handle URLs like [sampleUrl], and builds it. It works from the file
 * summaries of [previousAgent] and, after a failed launch, from the logcat analysis of [nextAgent].
 */
class LogicImplementationSubAgent(
  requirement: String,
  launchableTargetName: String,
  sampleUrl: String,
  project: Project,
  previousAgent: CodeDiscoverySubAgent,
  nextAgent: LaunchVerificationSubAgent,
) :
  DeepLinkLogicWriter(
    requirement,
    launchableTargetName,
    sampleUrl,
    project,
    previousAgent::getFileSummaries,
    { nextAgent.userConfirmation == LaunchVerificationSubAgent.UserConfirmation.NO },
    { nextAgent.logcatAnalysis },
    updatesManifest = false,
    reviewToolName = null,
  ),
  AgentTool<DeepLinkLogicWriter.Args> {
  override val name: String = "logic_implementation"
  override val description: String =
    "Implement or fix the deep link handling logic in the app's code and build it. " +
      "Set followUpRequest only to pass on a follow-up request of the user."

  private val llmAgent = LlmAgent(tools = selectTools(ToolsProvider.getTools(project)))

  private lateinit var model: Model
  private lateinit var runConfig: RunConfig
  private lateinit var generationConfig: GenerationConfig

  /** Must be called before a handler runs; the manager does so at the start of each run. */
  fun setEnvironment(model: Model, runConfig: RunConfig, generationConfig: GenerationConfig) {
    this.model = model
    this.runConfig = runConfig
    this.generationConfig = generationConfig
  }

  override fun createHandler(context: ToolContext, args: Args): AgentToolHandler {
    return object : AgentToolHandler {
      override suspend fun run(context: InvocationContext): Flow<Content> {
        return runLogicImplementation(context, args.followUpRequest)
      }
    }
  }

  private fun runLogicImplementation(context: InvocationContext, followUpRequest: String?): Flow<Content> =
    run(followUpRequest) { prompt -> llmAgent.run(context, model, prompt, runConfig, generationConfig) }
}
