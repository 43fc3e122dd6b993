/*
 * Wraps an LLM agent as a tool that reviews generated deep link logic and reports whether a Gradle
 * build succeeded. At construction it gathers the project's tools, adds a git tool if none exists,
 * and limits the agent to a fixed set of tool names. Each run builds a prompt from a resource
 * template plus the task, then streams the agent's output. While streaming, it records the latest
 * gradle_build result in shared mutable state and strips final-response flags from inner messages.
 * It then emits one closing message, flagged as final, whose instructions depend on that recorded
 * state.
 */
package com.google.urlassistant.agent

import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.AgentTool
import com.google.aiplugin.agents.AgentToolHandler
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.ToolsProvider
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.vcs.GitTool
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project

import java.io.BufferedReader
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.serialization.Serializable

import org.jetbrains.annotations.VisibleForTesting

class LogicReviewSubAgentV1(
  private val taskRequirement: String,
  private val activityFullName: String,
  private val project: Project,
  private val promptResourcePath: String = "/prompts/deep_link_logic_review_v1.md",
) : AgentTool<LogicReviewSubAgentV1.Args> {
  @Serializable class Args

  override val name: String = "logic_review"
  override val description: String =
    "Review generated deep link logic and verify it builds successfully"

  private val llmAgent: LlmAgent
  /**
   * Null means no gradle_build response has been seen in the current run, while true or false
   * reflects the last one seen. It is shared across runs on the same instance.
   */
  private var buildSucceeded: Boolean? = null
  private val logger = Logger.getInstance(LogicReviewSubAgentV1::class.java)

  init {
    var tools = ToolsProvider.getTools(project)

    // GitTool is added only when no tool named "git" exists, so the filter below always has
    // exactly one git tool to keep.
    if (!tools.any { it.name == "git" }) {
      tools = tools + GitTool()
    }

    llmAgent =
      LlmAgent(
        tools =
          tools
            .filter {
              // Any tool whose name is not in this set is dropped, even if the project provides
              // it.
              it.name in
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
                  "git",
                )
            }
            .toSet(),
      )
  }

  override fun createHandler(context: ToolContext, args: Args): AgentToolHandler {
    return object : AgentToolHandler {
      override suspend fun run(context: InvocationContext): Flow<Content> {
        return runLogicReview(context)
      }
    }
  }

  @VisibleForTesting
  fun runLogicReview(context: InvocationContext): Flow<Content> {
    return flow {
      // The value is reset when the flow is collected, not when runLogicReview is called, so a
      // previous run's result cannot choose this run's closing message.
      buildSucceeded = null
      val agentFlow =
        llmAgent
          .run(
            context,
            prompt = createAgentPrompt(),
          )
          .onEach {
            // onEach runs before map, so the build state is read from each item before its
            // metadata is changed.
            captureBuildState(it)
          }
          .map { removeFinalResponseMetadata(it) }

      // The closing message depends on buildSucceeded, so it can only be chosen after the inner
      // agent's flow completes.
      emitAll(agentFlow)
      emit(Content.TextContent("\n\n"))
      // If the build succeeded, the message points the manager to launch_verification. If the
      // build failed, or no build was ever run, it asks for a retry.
      val text =
        if (buildSucceeded == true) {
          """
            <AgentOnlyMessage>

            Above are the messages shown to user.

            logic_review found the code changes are completed and build finished successfully.

            You, as manager agent, should call `launch_verification` tool next to verify the implementation works.

            </AgentOnlyMessage>
          """
            .trimIndent()
        } else if (buildSucceeded == false) {
          """
            <AgentOnlyMessage>

            Above are the messages shown to user.

            logic_review ended with Error: Build failed.

            You, as manager agent, should retry.

            </AgentOnlyMessage>
          """
            .trimIndent()
        } else {
          """
            <AgentOnlyMessage>

            Above are the messages shown to user.

            logic_review ended with Error: No gradle build.

            You, as manager agent, should retry.

            </AgentOnlyMessage>
          """
            .trimIndent()
        }

      // Because map removed the flags from the inner agent's messages, this is the only message
      // flagged as final.
      emit(
        Content.TextContent(
          text = text,
          metadata = mapOf("IS_FINAL_AGENT_RESPONSE" to true),
        )
      )
    }
  }

  internal fun captureBuildState(content: Content) {
    // A later gradle_build response overwrites an earlier one. For example, a failed build
    // followed by a successful one leaves the value true.
    if (content is Content.FunctionCallResponse && content.call.name == "gradle_build") {
      // A response with no text counts as failure. Success is any text containing "successfully".
      buildSucceeded = content.textResponse?.contains("successfully") ?: false
    }
  }

  internal fun removeFinalResponseMetadata(content: Content): Content {
    // Non-text content, and text whose flag is absent or not exactly true, is returned unchanged.
    if (content is Content.TextContent) {
      if (content.metadata["IS_FINAL_AGENT_RESPONSE"] == true) {
        return content.copy(
          metadata =
            content.metadata.minus("IS_FINAL_AGENT_RESPONSE")
        )
      }
    }
    return content
  }

  private fun createAgentPrompt(): Prompt {
    val promptBuilder = PromptBuilderImpl(project)

    promptBuilder.userMessage {
      text(populateAgentPromptTemplate(), emptyList())
    }

    promptBuilder.userMessage {
      // For example, a taskRequirement of "Add handler" yields "<Task>Add handler, fix any issues,
      // and build</Task>".
      text("<Task>$taskRequirement, fix any issues, and build</Task>", emptyList())
    }

    val prompt = promptBuilder.build()

    // Prompts that carry file context require the user to have allowed context sharing.
    if (
              prompt.messages.any {
                it.chunks.any { it.filesUsed.isNotEmpty() } ||
                  (it is Prompt.ContextMessage && it.files.any { !it.attachedByUser })
              }
            )
      // check throws IllegalStateException, which ends the run's flow before the agent starts.
      check(ContextSharingSettingsProvider.isContextSharingAllowed(project)) {
        "User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context."
      }

    return prompt
  }

  private fun populateAgentPromptTemplate(): String {
    val stream =
      javaClass.getResourceAsStream(promptResourcePath)
        ?: throw IllegalStateException("Prompt template file not found.")

    // use closes the stream after the whole template is read as UTF-8.
    val template = stream.use { BufferedReader(InputStreamReader(it, StandardCharsets.UTF_8)).readText() }
    // Every literal occurrence of each placeholder is replaced, activityFullName first.
    return template
      .replace("{activityFullName}", activityFullName)
      .replace("{taskRequirement}", taskRequirement)
  }
}
