// Stand-in for the IDE's agent framework: what a tool handler works in (project, agent run, model).
package com.google.aiplugin.agents.tools

import com.android.tools.idea.studiobot.Model
import com.google.aiplugin.agents.InvocationContext
import com.intellij.openapi.project.Project

class ToolContext(
  val project: Project,
  val invocationContext: InvocationContext = InvocationContext(project),
  val model: Model = Model.STAND_IN,
)
