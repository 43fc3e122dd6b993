// Stand-in for the host IDE's API: file helpers over the stand-in VFS.
package com.intellij.openapi.vfs

import java.nio.file.Path

object VfsUtil {
  /** The file at [path], or null if nothing exists there ([refreshIfNeeded] changes nothing here). */
  @JvmStatic
  fun findFile(path: Path, refreshIfNeeded: Boolean): VirtualFile? = LocalFileSystem.getInstance().findFileByNioFile(path)

  /** Replaces the content of [file] with [text] (UTF-8). */
  @JvmStatic
  fun saveText(file: VirtualFile, text: String) {
    file.getOutputStream(file).use { it.write(text.toByteArray(Charsets.UTF_8)) }
  }
}
