// Stand-in for the host IDE's API: files on disk. One VirtualFile object per path.
package com.intellij.openapi.vfs

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

class LocalFileSystem private constructor() {
  private val files = ConcurrentHashMap<Path, LocalVirtualFile>()

  /** The file at [path], or null if nothing exists there. */
  fun findFileByPath(path: String): VirtualFile? = findFileByNioFile(Path.of(path))

  fun findFileByNioFile(path: Path): VirtualFile? {
    val normalized = path.toAbsolutePath().normalize()
    if (!Files.exists(normalized)) return null
    return fileFor(normalized)
  }

  internal fun fileFor(path: Path): LocalVirtualFile = files.computeIfAbsent(path) { LocalVirtualFile(it) }

  companion object {
    private val instance = LocalFileSystem()

    @JvmStatic
    fun getInstance(): LocalFileSystem = instance
  }
}
