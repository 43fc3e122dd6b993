// Stand-in for the host IDE's API: announces file changes made through the stand-in VFS (and PSI writes) to
// subscribers of VFS_CHANGES on the application message bus, after the change, on the thread that made it.
package com.intellij.openapi.vfs

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.util.messages.Topic

object VirtualFileManager {
  @JvmField
  val VFS_CHANGES: Topic<BulkFileListener> = Topic(BulkFileListener::class.java)

  internal fun fireChanged(file: VirtualFile) {
    ApplicationManager.getApplication().messageBus.syncPublisher(VFS_CHANGES).after(listOf(VFileEvent(file)))
  }
}
