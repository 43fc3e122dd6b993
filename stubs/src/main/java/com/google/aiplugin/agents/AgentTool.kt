// Stand-in for the IDE's agent framework: a sub-agent that a managing agent calls like a tool.
package com.google.aiplugin.agents

import com.android.tools.idea.studiobot.Content
import com.google.aiplugin.agents.tools.ToolContext
import kotlinx.coroutines.flow.Flow

interface AgentTool<T : Any> {
  val name: String
  val description: String

  fun createHandler(context: ToolContext, args: T): AgentToolHandler
}

interface AgentToolHandler {
  suspend fun run(context: InvocationContext): Flow<Content>
}
