// Stand-in for the host IDE's API: a VirtualFile over a real file or folder. Writes go to disk at once and are
// announced on VirtualFileManager.VFS_CHANGES.
package com.intellij.openapi.vfs

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.name

class LocalVirtualFile internal constructor(private val file: Path) : VirtualFile() {
  override fun getName(): String = file.name.ifEmpty { file.toString() }

  override fun getPath(): String = file.toString().replace(java.io.File.separatorChar, '/')

  /**
   * Asks the disk on each call; IntelliJ keeps a file valid until a VFS refresh sees it gone.
   */
  override fun isValid() = Files.exists(file)

  override fun isDirectory() = Files.isDirectory(file)

  override fun isInLocalFileSystem() = true

  override fun createChildData(requestor: Any?, name: String): VirtualFile {
    val child = file.resolve(name)
    if (!Files.isDirectory(file)) throw IOException("Not a folder: $path")
    if (Files.exists(child)) throw IOException("File '$name' already exists in $path")
    Files.createFile(child)
    val created = LocalFileSystem.getInstance().fileFor(child)
    VirtualFileManager.fireChanged(created)
    return created
  }

  /**
   * No write action is required here, unlike IntelliJ.
   */
  override fun getOutputStream(requestor: Any?): OutputStream {
    if (Files.isDirectory(file)) throw IOException("Is a folder: $path")
    return object : ByteArrayOutputStream() {
      private var closed = false

      override fun close() {
        if (closed) return
        closed = true
        Files.write(file, toByteArray())
        VirtualFileManager.fireChanged(this@LocalVirtualFile)
      }
    }
  }

  override fun contentsToByteArray(): ByteArray = Files.readAllBytes(file)

  override fun toNioPath(): Path = file
}
