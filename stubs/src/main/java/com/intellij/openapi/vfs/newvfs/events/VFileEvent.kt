// Stand-in for the host IDE's API: one file change (created, content changed or deleted).
package com.intellij.openapi.vfs.newvfs.events

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager

class VFileEvent(val file: VirtualFile, val kind: VirtualFileManager.ChangeKind) {
  val path: String get() = file.path

  override fun toString() = "VFileEvent($kind ${file.path})"
}
