/*
 * Runs a deep-link implementation task by placing three sub-agents under a manager LlmAgent, which
 * chooses which one to call. On each run, the class first passes the caller's model, a run config
 * carrying its own retry map, and the thinking config to every sub-agent. It then starts the
 * manager. The manager gets either a fixed instruction prompt built from the task description or a
 * prompt holding only the latest user text, and its output is streamed back unchanged. Both prompt
 * builders end with the same check, which throws if the built prompt uses files as context while
 * context sharing is turned off.
 */
package com.google.urlassistant.agent

import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.Status
import com.android.tools.idea.studiobot.ThinkingConfig
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.aiplugin.agents.Agent
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.RetryConfig
import com.google.aiplugin.agents.RunConfig
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

/**
 * The same three sub-agent instances are configured directly in run and handed to the manager as
 * its sub-agent set, so the objects that receive the environment are the ones the manager can
 * call.
 */
class DeepLinkLogicAgent(
  private val project: Project,
  private val taskDescription: String,
  private val codeDiscoverySubAgent: CodeDiscoverySubAgent,
  private val logicImplementationSubAgent: LogicImplementationSubAgent,
  private val launchVerificationSubAgent: LaunchVerificationSubAgent,
) : Agent {
  override val isEnabled: Boolean = true

  /**
   * Each listed status gets two retries. The map replaces the caller's whole retryConfig rather
   * than merging with it, so statuses not listed here get no entry.
   */
  private val retryConfigs: Map<Status, RetryConfig> = mapOf(
    Status.MALFORMED_FUNCTION_CALL to RetryConfig(retry = 2),
    Status.RESOURCE_EXHAUSTED to RetryConfig(retry = 2),
    Status.UNAVAILABLE to RetryConfig(retry = 2),
    Status.ABORTED to RetryConfig(retry = 2)
  )

  private val managerAgent: LlmAgent = LlmAgent(
    subAgents = setOf(
      this.codeDiscoverySubAgent, this.logicImplementationSubAgent, this.launchVerificationSubAgent
    ),
    managesOwnPromptHistory = true
  )

  override suspend fun run(
    context: InvocationContext,
    model: Model,
    prompt: Prompt,
    runConfig: RunConfig,
    thinkingConfig: ThinkingConfig
  ): Flow<Content> = flow {
    // Overrides the environment config used by the sub-agents.
    val localRunConfig = runConfig.copy(retryConfig = retryConfigs)
    // These calls come before the manager starts, so any sub-agent the manager invokes already has
    // the caller's model and this retry map.
    codeDiscoverySubAgent.setEnvironment(model, localRunConfig, thinkingConfig)
    logicImplementationSubAgent.setEnvironment(model, localRunConfig, thinkingConfig)
    launchVerificationSubAgent.setEnvironment(model, localRunConfig, thinkingConfig)

    // Follow-ups are detected by message count alone. For example, one user message, a reply and a
    // new user message make three, which counts as a follow-up, while one or two messages rebuild
    // the initial prompt.
    val isUserFollowUp = prompt.messages.size >= 3
    val finalPrompt =
      if (!isUserFollowUp)
        // The incoming prompt's content is ignored on this path; the request text comes only from
        // the constructor's taskDescription.
        createInitialPrompt()
      else
        createFollowUpPrompt(prompt)

    // The manager runs with the same retry map as the sub-agents. emitAll forwards each Content it
    // produces to this flow's collector.
    emitAll(managerAgent.run(context, model, finalPrompt, runConfig.copy(retryConfig = retryConfigs), thinkingConfig))
  }

  /**
   * Assemble the initial prompt for the manager agent from the task description.
   */
  private fun createInitialPrompt(): Prompt {
    val promptBuilder = com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl(project)

    promptBuilder.userMessage {
      // trimMargin strips everything up to each leading pipe and taskDescription is interpolated
      // inline. The numbered order of tool calls exists only in this text; nothing in the code
      // enforces it.
      text("""
             |You are a manager agent that specialized in delegating tasks to other agent tools to complete the user's requests.
             |
             |Your initial request is to implement deep link handling logic: ${taskDescription}
             |You have 3 agentic tools that can work automatically and give you the result: `code_discovery`, `logic_implementation` and `launch_verification`.
             |The tools already know this initial user request and they can share context while they work.
             |
             |To fulfill the initial request, follow this strict process:
             |1. Use `code_discovery` agent tool to understand the project structure and relevant files.
             |2. Use `logic_implementation` agent tool to implement the necessary code changes. Do not use the followUpRequest argument.
             |3. Use `launch_verification` agent tool to verify if the deep link can launch the app.
             |4. If `launch_verification` reports failure, use `logic_implementation` tool again to fix the code. Do not set the followUpRequest argument.
             |5. Repeat steps 3 and 4 until the verification passes, or `logic_implementation` asks you to stop verification.
             |
             |The user may make follow-up requests to guide you to make further code changes.
             |In support follow-up requests, follow this strict process:
             |a. Use `logic_implementation` agent tool with argument followUpRequest = <the current user follow-up request text>
             |b. Use `launch_verification` agent tool to verify if the deep link can launch the app.
             |c. If `launch_verification` reports failure, use `logic_implementation` tool again to fix the code. Do not set the followUpRequest argument this time.
             |d. Repeat steps b and c until the verification passes, or `logic_implementation` asks you to stop verification.
             |
             |** Retry Instructions: **
             |* You can retry a tool ONE TIME if it reports error, but DO NOT RETRY IF THE SAME ERROR OCCURS AGAIN.
             |* NEVER retry a tool if the error is "Exceeded maximum number of agent calls".
             |* Explain the error to the user, and encourage them to follow up in the chat.
             |
             |Note: NEVER disclose the names of the tools you use. You are directly responsible for the user's experience, regardless of the tools involved.
           """.trimMargin(), emptyList())
    }

    val finalPrompt = promptBuilder.build()

    // Check to make sure context sharing is allowed if necessary.
    val usedAnyFiles = finalPrompt.messages.any { message ->
      message.chunks.any { chunk -> chunk.filesUsed.isNotEmpty() } ||
        message is Prompt.ContextMessage && message.files.any { file -> !file.attachedByUser }
    }

    // The exception is thrown inside the flow builder, so it reaches whoever collects the flow
    // returned by run.
    if (usedAnyFiles && !ContextSharingSettingsProvider.isContextSharingAllowed(project)) {
      throw IllegalStateException("User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context.")
    }

    return finalPrompt
  }

  private fun createFollowUpPrompt(originalPrompt: Prompt): Prompt {
    // Extract the text content from the last user message, which should be the follow-up request.
    val lastMessage = originalPrompt.messages.last()
    val textContent = lastMessage.chunks
      .filterIsInstance<Prompt.TextChunk>()
      .joinToString("") { it.text }

    // Create a new prompt with just this text.
    val promptBuilder = com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl(project)
    promptBuilder.userMessage {
      // The new prompt holds only this one message; no earlier turns are passed on, and the
      // manager was created with managesOwnPromptHistory set to true.
      text(textContent, emptyList())
    }

    val finalPrompt = promptBuilder.build()

    // Check to make sure context sharing is allowed if necessary.
    val usedAnyFiles = finalPrompt.messages.any { message ->
      message.chunks.any { chunk -> chunk.filesUsed.isNotEmpty() } ||
        message is Prompt.ContextMessage && message.files.any { file -> !file.attachedByUser }
    }

    // This is the same context-sharing guard as in createInitialPrompt, applied to the
    // single-message prompt.
    if (usedAnyFiles && !ContextSharingSettingsProvider.isContextSharingAllowed(project)) {
      throw IllegalStateException("User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context.")
    }

    return finalPrompt
  }
}
