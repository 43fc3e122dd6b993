// Stand-in for the host IDE's API: opens and closes projects. A project is a folder (its Android modules: see
// ModuleManager); it opens with a successful project sync.
package com.intellij.openapi.project

import com.android.tools.idea.projectsystem.ProjectSystemSyncManager
import com.intellij.openapi.util.Disposer
import java.nio.file.Files
import java.nio.file.Path

object ProjectManager {
  /** The entry that opens a project (launcher, tests): [folder] becomes a Project with its Android modules. */
  @JvmStatic
  fun openProject(folder: Path): Project {
    val dir = folder.toAbsolutePath().normalize()
    require(Files.isDirectory(dir)) { "Not a folder: $dir" }
    val project = ProjectImpl(dir)
    ProjectSystemSyncManager.getInstance(project).syncSucceeded()
    return project
  }

  /** Closes [project]: disposes it and everything registered under it (services, connections, scopes). */
  @JvmStatic
  fun closeProject(project: Project) {
    Disposer.dispose(project)
  }
}
