/*
 * Runs a manager LlmAgent whose tools are the four V1 sub-agents, and forwards everything it
 * produces. On the first turn the manager gets a fixed instruction prompt that embeds the
 * requirement and sets the order of tool calls. On later turns it gets only the text of the newest
 * message. Each run replaces the caller's retry settings with a map of four retryable statuses.
 */
package com.google.urlassistant.agent

import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.Status
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.Agent
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.RetryConfig
import com.google.aiplugin.agents.RunConfig
import com.google.urlassistant.util.AgentUtils
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

/**
 * Manager agent of the V1 sub-agents: discovers the relevant code, generates the deep link logic
 * and manifest intent filter, reviews and builds the changes, and has the user verify the launch.
 */
class DeepLinkLogicAgentV1(
  private val project: Project,
  private val requirement: String,
  codeDiscoverySubAgent: CodeDiscoverySubAgentV1,
  logicGenerationSubAgent: LogicGenerationSubAgentV1,
  logicReviewSubAgent: LogicReviewSubAgentV1,
  launchVerificationSubAgent: LaunchVerificationSubAgentV1,
) : Agent {
  override val isEnabled: Boolean = true

  /**
   * Each of these four statuses is retried twice. run installs this map through runConfig.copy, so
   * it replaces any retry map the caller passed in.
   */
  private val retryConfigs: Map<Status, RetryConfig> =
    mapOf(
      Status.MALFORMED_FUNCTION_CALL to RetryConfig(retry = 2),
      Status.RESOURCE_EXHAUSTED to RetryConfig(retry = 2),
      Status.UNAVAILABLE to RetryConfig(retry = 2),
      Status.ABORTED to RetryConfig(retry = 2),
    )

  /**
   * The manager keeps its own prompt history, which is why run passes it a single message on
   * follow-up turns. The sub-agents are the tools it may call, and the prompt in
   * createInitialPrompt names them, so the set and the prompt must stay in step.
   */
  private val managerAgent: LlmAgent =
    LlmAgent(
      subAgents =
        setOf(
          codeDiscoverySubAgent,
          logicGenerationSubAgent,
          logicReviewSubAgent,
          launchVerificationSubAgent,
        ),
      managesOwnPromptHistory = true,
    )

  /**
   * The flow is cold, so the prompt is chosen and the manager started only when a collector
   * subscribes.
   */
  override suspend fun run(
    context: InvocationContext,
    model: Model,
    prompt: Prompt,
    runConfig: RunConfig,
  ): Flow<Content> = flow {
    // The manager keeps its own history, so a prompt of three or more messages is a follow-up turn
    // of which only the last message is passed on.
    val finalPrompt =
      if (prompt.messages.size >= 3) createFollowUpPrompt(prompt) else createInitialPrompt()
    // Every content item from the manager reaches the caller unchanged, including the sub-agents'
    // agent-only messages.
    emitAll(managerAgent.run(context, model, finalPrompt, runConfig.copy(retryConfig = retryConfigs)))
  }

  /**
   * Builds a single user message. The requirement is inserted verbatim, so with the requirement
   * "open product pages" the line reads "The initial request is to implement deep link handling:
   * open product pages".
   */
  private fun createInitialPrompt(): Prompt {
    val promptBuilder = PromptBuilderImpl(project)
    promptBuilder.userMessage {
      // trimMargin strips everything up to and including each leading '|', so the indentation here
      // never reaches the model.
      text(
        """
        |You are a manager agent: you complete the user's request by delegating the work to your agent tools and reporting back to the user.
        |
        |The initial request is to implement deep link handling: $requirement
        |You have 4 agent tools that work on their own and report back to you: `code_discovery`, `logic_generation`, `logic_review` and `launch_verification`.
        |They already know the initial request and share what they learn with each other.
        |
        |For the initial request, follow these steps in order:
        |1. Call `code_discovery` to learn the project structure and find the relevant files.
        |2. Call `logic_generation` to write the deep link handling code and the manifest intent filter. Leave its followUpRequest argument unset.
        |3. Call `logic_review` to review the changes, fix what is wrong and build the project.
        |4. Call `launch_verification` to check that the URL opens the expected screen.
        |5. If `launch_verification` reports that the screen did not open, call `logic_generation` again with followUpRequest unset, then `logic_review`, then `launch_verification`.
        |6. Stop when the verification passes, or when `logic_generation` asks you to stop verification.
        |
        |The user may then send follow-up requests for further changes. For each follow-up request:
        |a. Call `logic_generation` with followUpRequest = <the text of the user's follow-up request>.
        |b. Continue with `logic_review` and `launch_verification` as in steps 3 to 6, leaving followUpRequest unset on later `logic_generation` calls.
        |
        |** Retry Instructions: **
        |* A tool that reports an error may be retried ONE time; if the same error comes back, DO NOT RETRY IT AGAIN.
        |* NEVER retry a tool after the error "Exceeded maximum number of agent calls".
        |* Explain any error to the user, and invite them to follow up in the chat.
        |
        |Note: NEVER disclose the names of the tools you use. You are responsible for the user's experience, whichever tools are involved.
        """
          .trimMargin(),
        emptyList(),
      )
    }
    // Both prompt paths pass through AgentUtils.checkContextSharing before they reach the manager.
    return AgentUtils.checkContextSharing(project, promptBuilder.build())
  }

  private fun createFollowUpPrompt(originalPrompt: Prompt): Prompt {
    // Only text chunks survive, joined with no separator: chunks "Add " and "a filter" give "Add a
    // filter". Non-text chunks, such as attached files, are dropped. A message with no text chunks
    // gives an empty string.
    val followUpText =
      originalPrompt.messages.last().chunks.filterIsInstance<Prompt.TextChunk>().joinToString("") {
        it.text
      }
    val promptBuilder = PromptBuilderImpl(project)
    // The follow-up text goes out as one new user message with no files attached.
    promptBuilder.userMessage { text(followUpText, emptyList()) }
    return AgentUtils.checkContextSharing(project, promptBuilder.build())
  }
}
