// Stand-in for the IDE's Android support: the project sync. In this stand-in a sync re-reads the project folder's
// modules and always succeeds; the result is kept and announced on PROJECT_SYSTEM_SYNC_TOPIC.
package com.android.tools.idea.projectsystem

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project

class ProjectSystemSyncManager(private val project: Project) {
  @Volatile private var lastResult: SyncResult = SyncResult.UNKNOWN

  fun interface SyncResultListener {
    fun syncEnded(result: SyncResult)
  }

  enum class SyncResult(val isSuccessful: Boolean) {
    UNKNOWN(false),
    SKIPPED(true),
    SUCCESS(true),
    FAILURE(false),
    CANCELLED(false),
  }

  /** The result of the latest sync (UNKNOWN before the first one). */
  fun getLastSyncResult(): SyncResult = lastResult

  /**
   * Syncs the project: finds its modules again and records SUCCESS at once; listeners hear of it from the UI
   * thread (so that those subscribing right after the project opened get it too).
   */
  fun syncProject() {
    ModuleManager.getInstance(project).refresh()
    lastResult = SyncResult.SUCCESS
    ApplicationManager.getApplication().invokeLater {
      if (!project.isDisposed) {
        project.messageBus.syncPublisher(ProjectSystemSyncUtil.PROJECT_SYSTEM_SYNC_TOPIC).syncEnded(SyncResult.SUCCESS)
      }
    }
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ProjectSystemSyncManager = project.getService(ProjectSystemSyncManager::class.java)
  }
}
