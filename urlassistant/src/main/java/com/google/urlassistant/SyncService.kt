/*
 * Seeds a flag from the sync manager's last result, then overwrites it from each sync-result event
 * on the project's message bus, so readers see the latest outcome. The flag is volatile so a write
 * from the listener is visible to readers on other threads; the subscription ends when the service
 * is disposed.
 */
package com.google.urlassistant

import com.android.tools.idea.projectsystem.ProjectSystemSyncManager
import com.android.tools.idea.projectsystem.ProjectSystemSyncUtil
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project

/** Remembers whether the project's most recent sync succeeded. */
@Service(Service.Level.PROJECT)
class SyncService(project: Project) : Disposable {
  @Volatile
  var isMostRecentSyncSuccessful: Boolean = ProjectSystemSyncManager.getInstance(project).getLastSyncResult().isSuccessful
    private set

  init {
    project.messageBus
      .connect(this)
      .subscribe(
        ProjectSystemSyncUtil.PROJECT_SYSTEM_SYNC_TOPIC,
        ProjectSystemSyncManager.SyncResultListener { result -> isMostRecentSyncSuccessful = result.isSuccessful },
      )
  }

  override fun dispose() {}

  companion object {
    @JvmStatic
    fun getInstance(project: Project): SyncService = project.getService(SyncService::class.java)
  }
}
