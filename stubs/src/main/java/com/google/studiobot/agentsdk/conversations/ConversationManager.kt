// Stand-in for the IDE's agent SDK: the conversations of a project (project service); [conversations] lists
// every conversation started in the project (also through BotToolWindowService and ChatInteractionService).
package com.google.studiobot.agentsdk.conversations

import com.google.aiplugin.agents.Agent
import com.google.studiobot.ui.api.ChatToolWindow
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.CopyOnWriteArrayList

class ConversationManager(private val project: Project, private val scope: CoroutineScope) {
  val conversations = CopyOnWriteArrayList<Conversation>()

  /** Starts a conversation with [agent] and shows it in the chat window. */
  fun createConversation(agent: Agent, displayName: String = "Gemini"): Conversation {
    val conversation = Conversation(project, agent, displayName, scope)
    conversations += conversation
    ChatToolWindow.getInstance(project).open(conversation)
    return conversation
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ConversationManager = project.service()
  }
}
