// Stand-in for the IDE's agent framework: the `git` tool, which runs git with the given arguments in the
// project folder and answers with its output.
package com.google.aiplugin.agents.tools.vcs

import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.runCommand
import java.io.File

data class GitArgs(val args: List<String>)

class GitTool : Tool<GitArgs> {
  override val name: String = "git"

  override fun getRunningDisplayText(args: GitArgs) = "Running git ${args.args.joinToString(" ")}"

  override fun getCompletedDisplayText(args: GitArgs) = "Ran git ${args.args.joinToString(" ")}"

  override fun createHandler(context: ToolContext, args: GitArgs): ToolHandler = object : ToolHandler {
    override suspend fun run(): String {
      val folder = context.project.basePath?.let(::File) ?: return "Error: the project has no folder."
      val result = try {
        runCommand(folder, listOf("git") + args.args, timeoutSeconds = 120)
      } catch (e: java.io.IOException) {
        return "Error: git could not be started: ${e.message}"
      }
      return when (result.exitCode) {
        0 -> result.output
        null -> "Error: git did not finish in time.\n${result.output}"
        else -> "Error: git exited with code ${result.exitCode}.\n${result.output}"
      }
    }
  }
}
