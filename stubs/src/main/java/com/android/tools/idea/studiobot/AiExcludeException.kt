// Stand-in for the IDE's AI assistant: thrown when a prompt would use a file that the project's
// `.aiexclude` file keeps away from the model.
package com.android.tools.idea.studiobot

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import java.nio.file.FileSystems
import java.nio.file.Path

class AiExcludeException(val files: List<VirtualFile>) :
  Exception("Excluded by .aiexclude: ${files.joinToString { it.path }}")

/** `.aiexclude` in the project folder: one glob per line, relative to the project folder; `#` starts a comment. */
internal object AiExclude {
  fun excludedFiles(project: Project, files: Collection<VirtualFile>): List<VirtualFile> {
    val base = project.basePath ?: return emptyList()
    val rules = File(base, ".aiexclude").takeIf { it.isFile }?.readLines()
      ?.map { it.trim() }?.filter { it.isNotEmpty() && !it.startsWith("#") }
      ?.takeIf { it.isNotEmpty() } ?: return emptyList()
    val fileSystem = FileSystems.getDefault()
    val matchers = rules.flatMap { rule ->
      val glob = rule.removePrefix("/").removeSuffix("/")
      listOf(glob, "$glob/**", "**/$glob", "**/$glob/**").map { fileSystem.getPathMatcher("glob:$it") }
    }
    val basePath = Path.of(base).toAbsolutePath().normalize()
    return files.filter { file ->
      if (!file.isInLocalFileSystem) return@filter false
      val path = Path.of(file.path).toAbsolutePath().normalize()
      path.startsWith(basePath) && basePath.relativize(path).let { relative -> matchers.any { it.matches(relative) } }
    }
  }
}
