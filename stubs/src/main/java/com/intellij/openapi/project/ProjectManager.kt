// Stand-in for the host IDE's API: opens and closes projects. A project is a folder; its Android modules are
// found in it when it opens (see ModuleManager), then a successful project sync is reported.
package com.intellij.openapi.project

import com.android.tools.idea.projectsystem.ProjectSystemSyncManager
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.util.Disposer
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList

class ProjectManager private constructor() {
  private val projects = CopyOnWriteArrayList<Project>()

  val openProjects: Array<Project> get() = projects.toTypedArray()

  internal fun forget(project: Project) {
    projects.remove(project)
  }

  companion object {
    private val instance = ProjectManager()

    @JvmStatic
    fun getInstance(): ProjectManager = instance

    /**
     * THE entry that opens a project: [folder] becomes a Project whose modules are the Android modules found
     * in it. The sync result (successful) is kept at once and announced on PROJECT_SYSTEM_SYNC_TOPIC from the
     * UI thread. Close it with [closeProject].
     */
    @JvmStatic
    fun openProject(folder: Path): Project {
      val dir = folder.toAbsolutePath().normalize()
      require(Files.isDirectory(dir)) { "Not a folder: $dir" }
      val project = ProjectImpl(dir)
      instance.projects.add(project)
      ModuleManager.getInstance(project)
      ProjectSystemSyncManager.getInstance(project).syncProject()
      return project
    }

    /** Closes [project]: disposes it and everything registered under it (services, connections, scopes). */
    @JvmStatic
    fun closeProject(project: Project) {
      Disposer.dispose(project)
    }
  }
}
