// Stand-in for the host IDE's API: one file change (created or content written).
package com.intellij.openapi.vfs.newvfs.events

import com.intellij.openapi.vfs.VirtualFile

class VFileEvent(private val file: VirtualFile) {
  val path: String get() = file.path
}
