package com.google.urlassistant.agent

import com.android.tools.idea.studiobot.Content
import com.google.aiplugin.agents.AgentTool
import com.google.aiplugin.agents.AgentToolHandler
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.ToolsProvider
import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.Serializable

/**
 * The `logic_generation` tool of [DeepLinkLogicAgentV1]: writes the code that makes
 * [launchableTargetName] handle URLs like [sampleUrl] and makes the module's manifest route those
 * URLs to it. It works from the file summaries of [previousAgent] and, after a failed launch, from
 * the logcat analysis of [nextAgent]; `logic_review` checks and builds its changes afterwards.
 */
class LogicGenerationSubAgentV1(
  requirement: String,
  launchableTargetName: String,
  sampleUrl: String,
  project: Project,
  private val previousAgent: CodeDiscoverySubAgentV1,
  private val nextAgent: LaunchVerificationSubAgentV1,
) : AgentTool<LogicGenerationSubAgentV1.Args> {
  /** [followUpRequest] is set only for a follow-up request of the user. */
  @Serializable class Args(val followUpRequest: String? = null)

  override val name: String = "logic_generation"
  override val description: String =
    "Generate or fix the deep link handling logic and the manifest intent filter for the URL. " +
      "Set followUpRequest only to pass on a follow-up request of the user."

  private val writer =
    DeepLinkLogicWriter(
      requirement = requirement,
      launchableTargetName = launchableTargetName,
      sampleUrl = sampleUrl,
      project = project,
      fileSummaries = { previousAgent.getFileSummaries() },
      launchFailed = {
        nextAgent.userConfirmation == LaunchVerificationSubAgent.UserConfirmation.NO
      },
      logcatAnalysis = { nextAgent.logcatAnalysis },
      updatesManifest = true,
      reviewToolName = "logic_review",
    )

  private val llmAgent = LlmAgent(extraTools = writer.selectTools(ToolsProvider.getTools(project)))

  override fun createHandler(context: ToolContext, args: Args): AgentToolHandler {
    return object : AgentToolHandler {
      override suspend fun run(context: InvocationContext): Flow<Content> {
        return runLogicGeneration(context, args.followUpRequest)
      }
    }
  }

  fun runLogicGeneration(context: InvocationContext, followUpRequest: String?): Flow<Content> =
    writer.run(followUpRequest) { prompt -> llmAgent.run(context, prompt = prompt) }
}
