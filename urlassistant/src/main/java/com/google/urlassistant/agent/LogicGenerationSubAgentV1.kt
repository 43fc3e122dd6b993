/*
 * Configures the shared DeepLinkLogicWriter to also edit the manifest and to name logic_review as
 * its review tool, and exposes it as the logic_generation agent tool. The writer gets the file
 * summaries of the previous agent and two lambdas over the next agent: one compares its user
 * confirmation with NO, the other reads its logcat analysis. They are evaluated only when called,
 * so they reflect that agent's state at that moment. Each handler passes every prompt the writer
 * builds to one shared LlmAgent.
 */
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

/**
 * The `logic_generation` tool of [DeepLinkLogicAgentV1]: like [LogicImplementationSubAgent], and it
 * also makes the module's manifest route the URLs to [launchableTargetName]; `logic_review` checks
 * and builds its changes afterwards.
 */
class LogicGenerationSubAgentV1(
  requirement: String,
  launchableTargetName: String,
  sampleUrl: String,
  project: Project,
  previousAgent: CodeDiscoverySubAgentV1,
  nextAgent: LaunchVerificationSubAgentV1,
) :
  DeepLinkLogicWriter(
    requirement,
    launchableTargetName,
    sampleUrl,
    project,
    previousAgent::getFileSummaries,
    { nextAgent.userConfirmation == LaunchVerificationSubAgent.UserConfirmation.NO },
    { nextAgent.logcatAnalysis },
    updatesManifest = true,
    reviewToolName = "logic_review",
  ),
  AgentTool<DeepLinkLogicWriter.Args> {
  override val name: String = "logic_generation"
  override val description: String =
    "Generate or fix the deep link handling logic and the manifest intent filter for the URL. " +
      "Set followUpRequest only to pass on a follow-up request of the user."

  // Built once per sub-agent from the project's tools as filtered by selectTools, so every handler
  // of this tool uses the same agent.
  private val llmAgent = LlmAgent(extraTools = selectTools(ToolsProvider.getTools(project)))

  override fun createHandler(context: ToolContext, args: Args): AgentToolHandler {
    return object : AgentToolHandler {
      override suspend fun run(context: InvocationContext): Flow<Content> =
        this@LogicGenerationSubAgentV1.run(args.followUpRequest) { prompt -> llmAgent.run(context, prompt = prompt) }
    }
  }
}
