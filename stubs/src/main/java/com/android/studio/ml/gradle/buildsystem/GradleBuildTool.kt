// Stand-in for the IDE's AI assistant: the `gradle_build` tool, which builds the project with its Gradle
// wrapper (`gradlew assembleDebug` in the project folder) and answers whether the build finished successfully.
package com.android.studio.ml.gradle.buildsystem

import com.google.aiplugin.agents.NoArgs
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.runCommand
import java.io.File

class GradleBuildTool : Tool<NoArgs> {
  override val name: String = "gradle_build"

  override fun getRunningDisplayText(args: NoArgs) = "Building the project"

  override fun getCompletedDisplayText(args: NoArgs) = "Built the project"

  override fun createHandler(context: ToolContext, args: NoArgs): ToolHandler = object : ToolHandler {
    override suspend fun run(): String {
      val folder = context.project.basePath?.let(::File) ?: return "Build failed: the project has no folder."
      val windows = System.getProperty("os.name").startsWith("Windows")
      val wrapper = File(folder, if (windows) "gradlew.bat" else "gradlew")
      if (!wrapper.isFile) return "Build failed: the project has no Gradle wrapper."
      val command = if (windows) listOf(wrapper.path, "assembleDebug") else listOf("sh", wrapper.path, "assembleDebug")
      val result = try {
        runCommand(folder, command, timeoutSeconds = 1800)
      } catch (e: java.io.IOException) {
        return "Build failed: Gradle could not be started: ${e.message}"
      }
      val tail = result.output.lines().takeLast(40).joinToString("\n")
      return when (result.exitCode) {
        0 -> "Build finished successfully.\n$tail"
        null -> "Build failed: it did not finish in time.\n$tail"
        else -> "Build failed with exit code ${result.exitCode}.\n$tail"
      }
    }
  }
}
