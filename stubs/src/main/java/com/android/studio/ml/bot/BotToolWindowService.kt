// Stand-in for the IDE's AI assistant: runs an agent in the chat tool window (project service). Each run
// is a conversation listed by ConversationManager.getInstance(project).conversations.
package com.android.studio.ml.bot

import com.google.aiplugin.agents.Agent
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

class BotToolWindowService(private val project: Project) {
  /** Starts a conversation named [displayName] with [configuration] and sends it [initialPrompt]. */
  fun runAgentOnPinnedSession(configuration: Agent, initialPrompt: String, displayName: String) {
    ConversationManager.getInstance(project).createConversation(configuration, displayName).submit(initialPrompt)
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): BotToolWindowService = project.service()
  }
}
