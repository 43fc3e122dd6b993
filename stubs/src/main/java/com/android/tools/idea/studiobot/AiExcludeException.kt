// Stand-in for the IDE's AI assistant: thrown when a prompt would use a file that the project's
// `.aiexclude` file keeps away from the model.
package com.android.tools.idea.studiobot

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path

class AiExcludeException(files: List<VirtualFile>) : Exception("Excluded by .aiexclude: ${files.joinToString { it.path }}")

/** The [files] that `.aiexclude` in the project folder names: one glob per line, relative to the folder; `#` comments. */
internal fun aiExcludedFiles(project: Project, files: Collection<VirtualFile>): List<VirtualFile> {
  val base = Path.of(project.basePath ?: return emptyList())
  val rules = base.resolve(".aiexclude").takeIf { Files.isRegularFile(it) }?.let(Files::readAllLines).orEmpty()
    .map { it.trim().removePrefix("/").removeSuffix("/") }.filter { it.isNotEmpty() && !it.startsWith("#") }
  val matchers = rules.flatMap { glob ->
    listOf(glob, "$glob/**", "**/$glob", "**/$glob/**").map { FileSystems.getDefault().getPathMatcher("glob:$it") }
  }
  return files.filter { file ->
    file.isInLocalFileSystem && file.toNioPath().startsWith(base) && matchers.any { it.matches(base.relativize(file.toNioPath())) }
  }
}
