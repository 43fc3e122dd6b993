/*
 * Runs a model agent that writes deep link handling code for one activity. The flow from run does
 * its work only when collected: it gathers the activity's source file and the manifest holding its
 * intent filter, fills the bundled template with the activity's short name, the sample URL and the
 * application ID, and sends this as a user message with those files attached. A task line naming
 * the sample URL and activity follows, unless the caller's prompt is a follow-up. An inner
 * LlmAgent runs the combined prompt, and its output is passed on unchanged.
 */
package com.google.urlassistant.agent

import com.android.tools.idea.studiobot.AiExcludeException
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.Status
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.appendPrompt
import com.android.tools.idea.studiobot.prompts.buildPrompt
import com.google.aiplugin.agents.Agent
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.RetryConfig
import com.google.aiplugin.agents.RunConfig
import com.google.aiplugin.agents.ToolsProvider
import com.google.urlassistant.ActivityData
import com.google.urlassistant.agent.tools.UrlBriefSummarizerTool
import com.google.urlassistant.util.ApplicationIdService
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.project.Project
import org.jetbrains.android.facet.AndroidFacet
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import java.nio.charset.StandardCharsets

/** An agent for generating deep link logic for a given activity. */
class DeepLinkLogicAgentV2(
  private val activityData: ActivityData,
  private val sampleUrl: String,
  private val project: Project,
  private val promptResourcePath: String = "/prompts/deep_link_logic_agent.md",
) : Agent {
  override val isEnabled = true

  /**
   * Built once per instance and reused by every run; it has the project's tools plus the URL
   * summarizer.
   */
  private val llmAgent =
    LlmAgent(
      tools = ToolsProvider.getTools(project) + UrlBriefSummarizerTool(),
    )

  /**
   * The resolved class's simple name wins; otherwise the text after the last dot, so
   * ".ui.MainActivity" gives "MainActivity", and a name ending in "." keeps the whole name.
   */
  private fun getActivityShortName(): String = runReadAction {
    activityData.activityClass?.name?.takeIf { it.isNotEmpty() }
      ?: activityData.activityName.substringAfterLast('.').ifEmpty { activityData.activityName }
  }

  override suspend fun run(
    context: InvocationContext,
    model: Model,
    prompt: Prompt,
    runConfig: RunConfig
  ): Flow<Content> {
    return flow {
      try {
        // Invalid files are dropped, and distinct keeps one copy if both lookups give the same
        // file.
        val filesUsed = runReadAction {
          listOfNotNull(
            activityData.activityVirtualFile?.takeIf { it.isValid },
            activityData.intentFilterTag?.containingFile?.virtualFile?.takeIf { it.isValid },
          )
            .distinct()
        }

        val agentPrompt =
          buildPrompt(context.project) {
            userMessage { text(buildQuery(), filesUsed) }
          }

        // With two or more messages, the caller's prompt is used as the task instead of a
        // generated one.
        val isFollowUpPrompt = prompt.messages.size >= 2
        val taskPrompt =
          if (isFollowUpPrompt) {
            prompt
          } else {
            buildPrompt(context.project) {
              userMessage { text("<Task>Generate deep link logic to handle URLs like '$sampleUrl' for ${getActivityShortName()}</Task>", emptyList()) }
            }
          }

        val completePrompt = appendPrompt(context.project, agentPrompt, taskPrompt)

        // Only retryConfigs changes; each of the three statuses gets RetryConfig(2), and the other
        // runConfig settings are kept.
        val config = runConfig.copy(
          retryConfigs = mapOf(
              Status.MALFORMED_FUNCTION_CALL to RetryConfig(2),
              Status.RESOURCE_EXHAUSTED to RetryConfig(2),
              Status.UNAVAILABLE to RetryConfig(2),
          )
        )

        emitAll(llmAgent.run(context, model, completePrompt, config))
      } catch (e: AiExcludeException) {
        emit(Content.TextContent("Could not proceed: The activity or the manifest file is excluded by your .aiexclude settings."))
      }
    }
  }

  /**
   * The template is read from the classpath on every call. If it is missing, error throws
   * IllegalStateException, which the catch in run does not handle.
   */
  private fun buildQuery(): String {
    val promptTemplate =
      javaClass.getResourceAsStream(promptResourcePath)?.use {
        it.bufferedReader(StandardCharsets.UTF_8).readText()
      }
        ?: error("Prompt template file not found.")

    // The uninitialized ID counts as absent, so the template gets "Not provided".
    val applicationId =
      runReadAction {
        AndroidFacet.getInstance(activityData.module)?.let {
          ApplicationIdService.getInstance(project).getApplicationId(it)?.takeIf { id ->
            id != "uninitialized.application.id"
          }
        }
      }

    return promptTemplate
      .replace("{activityShortName}", getActivityShortName())
      .replace("{sampleUrl}", sampleUrl)
      .replace("{packageName}", applicationId ?: "Not provided")
  }

  companion object {
    /**
     * The agent for a new conversation about [activityData]. It builds its own task from [sampleUrl]
     * and the activity; [requirement] and [activityFullName] are what the caller shows the user.
     */
    fun createConfiguration(
      requirement: String,
      activityData: ActivityData,
      activityFullName: String,
      sampleUrl: String,
    ): DeepLinkLogicAgentV2 = DeepLinkLogicAgentV2(activityData, sampleUrl, activityData.module.project)
  }
}
