package com.google.urlassistant.util

import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import org.jetbrains.android.facet.AndroidFacet

/** Helpers shared by the deep link agents. */
object AgentUtils {
  private val jsonFence = Regex("```json\\s*(.*?)```", RegexOption.DOT_MATCHES_ALL)
  private val anyFence = Regex("```[A-Za-z]*\\s*(.*?)```", RegexOption.DOT_MATCHES_ALL)

  /**
   * Returns the body of the last ```` ```json ```` block in [text], else of the last fenced block of
   * any kind, else the whole text; trimmed in each case.
   */
  fun extractJsonBlock(text: String): String {
    val block = jsonFence.findAll(text).lastOrNull() ?: anyFence.findAll(text).lastOrNull()
    return (block?.groupValues?.get(1) ?: text).trim()
  }

  /**
   * The application id of the module named [moduleName], or null when the module has no Android
   * facet or the id is not known yet (before the first sync).
   */
  fun getApplicationId(project: Project, moduleName: String): String? = runReadAction {
    ModuleManager.getInstance(project).findModuleByName(moduleName)
      ?.let { AndroidFacet.getInstance(it) }
      ?.let { ApplicationIdService.getInstance(project).getApplicationId(it) }
      ?.takeIf { it != "uninitialized.application.id" }
  }

  /** [prompt] itself; throws when it uses files as context and the user has not allowed context sharing. */
  fun checkContextSharing(project: Project, prompt: Prompt): Prompt {
    val usedAnyFiles =
      prompt.messages.any { message ->
        message.chunks.any { it.filesUsed.isNotEmpty() } ||
          (message is Prompt.ContextMessage && message.files.any { !it.attachedByUser })
      }
    check(!usedAnyFiles || ContextSharingSettingsProvider.isContextSharingAllowed(project)) {
      "User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context."
    }
    return prompt
  }

  /** A sub-agent's closing message, for the manager agent only. */
  fun agentOnlyMessage(text: String): Content =
    Content.TextContent(
      text = "<AgentOnlyMessage>\n\nAbove are the messages shown to user.\n\n${text.trimEnd()}\n\n</AgentOnlyMessage>",
      metadata = mapOf("IS_FINAL_AGENT_RESPONSE" to true),
    )
}
