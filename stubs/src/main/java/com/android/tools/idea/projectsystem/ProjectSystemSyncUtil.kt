// Stand-in for the IDE's Android support: the project-level topic on which sync results are announced.
package com.android.tools.idea.projectsystem

import com.intellij.util.messages.Topic

object ProjectSystemSyncUtil {
  @JvmField
  val PROJECT_SYSTEM_SYNC_TOPIC: Topic<ProjectSystemSyncManager.SyncResultListener> =
    Topic(ProjectSystemSyncManager.SyncResultListener::class.java)
}
