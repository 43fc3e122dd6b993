// Stand-in for the IDE's agent framework: a tool the model may call, and the source of the IDE's own tools.
package com.google.aiplugin.agents

import com.android.studio.ml.device.LogcatTool
import com.android.studio.ml.gradle.buildsystem.GradleBuildTool
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ui.AskUserTool
import com.google.aiplugin.agents.tools.vcs.GitTool
import com.intellij.openapi.project.Project

interface Tool<T : Any> {
  val name: String

  fun getRunningDisplayText(args: T): String

  fun getCompletedDisplayText(args: T): String

  fun createHandler(context: ToolContext, args: T): ToolHandler
}

interface ToolHandler {
  /** Does the tool's work; the text is the tool's answer to the model. */
  suspend fun run(): String
}

/** One of the IDE's own tools. The stand-in model never calls a tool, so these only name themselves. */
open class StandInTool(override val name: String) : Tool<Any> {
  override fun getRunningDisplayText(args: Any) = "Running $name"

  override fun getCompletedDisplayText(args: Any) = "Ran $name"

  override fun createHandler(context: ToolContext, args: Any): ToolHandler = object : ToolHandler {
    override suspend fun run() = "Error: the $name tool cannot run in the stand-in IDE."
  }
}

object ToolsProvider {
  /** The tools the stand-in IDE offers to agents. */
  @JvmStatic
  fun getTools(project: Project): Set<Tool<*>> = setOf(AskUserTool(), GitTool(), GradleBuildTool(), LogcatTool())
}
