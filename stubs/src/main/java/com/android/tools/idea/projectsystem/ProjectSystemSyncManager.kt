// Stand-in for the IDE's Android support: the project sync. A project opens synced (ProjectManager); the
// result is kept and announced on PROJECT_SYSTEM_SYNC_TOPIC from the UI thread, so that those subscribing
// right after the project opened hear it too.
package com.android.tools.idea.projectsystem

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project

class ProjectSystemSyncManager(private val project: Project) {
  @Volatile private var lastResult: SyncResult = SyncResult.UNKNOWN

  fun interface SyncResultListener {
    fun syncEnded(result: SyncResult)
  }

  enum class SyncResult(val isSuccessful: Boolean) { UNKNOWN(false), SUCCESS(true), FAILURE(false) }

  fun getLastSyncResult(): SyncResult = lastResult

  internal fun syncSucceeded() {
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
