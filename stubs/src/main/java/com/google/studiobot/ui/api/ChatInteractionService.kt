// Stand-in for the IDE's AI assistant: sends a query to the chat tool window (project service); the
// conversation it starts is listed by ConversationManager.getInstance(project).conversations.
package com.google.studiobot.ui.api

import com.google.aiplugin.agents.Agent
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

sealed class ConversationTarget {
  /** A new conversation run by [agent]. */
  class NewConversation(val agent: Agent) : ConversationTarget()
}

class ChatInteractionService(private val project: Project) {
  suspend fun submitQueryInToolWindow(query: String, target: ConversationTarget) {
    val conversation = when (target) {
      is ConversationTarget.NewConversation ->
        ConversationManager.getInstance(project).createConversation(target.agent, query.lineSequence().first().take(40))
    }
    conversation.submit(query)
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ChatInteractionService = project.service()
  }
}
