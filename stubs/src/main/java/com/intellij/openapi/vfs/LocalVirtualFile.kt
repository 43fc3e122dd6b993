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

  override fun isValid() = Files.exists(file)

  override fun isDirectory() = Files.isDirectory(file)

  override fun isWritable() = Files.isWritable(file)

  override fun isInLocalFileSystem() = true

  override fun getParent(): VirtualFile? = file.parent?.let { LocalFileSystem.getInstance().fileFor(it) }

  override fun getChildren(): Array<VirtualFile> {
    if (!Files.isDirectory(file)) return EMPTY_ARRAY
    return Files.list(file).use { stream ->
      stream.sorted().map { LocalFileSystem.getInstance().fileFor(it) as VirtualFile }.toList().toTypedArray()
    }
  }

  override fun findChild(name: String): VirtualFile? = LocalFileSystem.getInstance().findFileByNioFile(file.resolve(name))

  override fun createChildData(requestor: Any?, name: String): VirtualFile {
    val child = file.resolve(name)
    if (!Files.isDirectory(file)) throw IOException("Not a folder: $path")
    if (Files.exists(child)) throw IOException("File '$name' already exists in $path")
    Files.createFile(child)
    val created = LocalFileSystem.getInstance().fileFor(child)
    VirtualFileManager.fireChanged(created, VirtualFileManager.ChangeKind.CREATED)
    return created
  }

  override fun getOutputStream(requestor: Any?): OutputStream {
    if (Files.isDirectory(file)) throw IOException("Is a folder: $path")
    return object : ByteArrayOutputStream() {
      private var closed = false

      override fun close() {
        if (closed) return
        closed = true
        Files.write(file, toByteArray())
        VirtualFileManager.fireChanged(this@LocalVirtualFile, VirtualFileManager.ChangeKind.CONTENT)
      }
    }
  }

  override fun contentsToByteArray(): ByteArray = Files.readAllBytes(file)

  override fun delete(requestor: Any?) {
    Files.delete(file)
    VirtualFileManager.fireChanged(this, VirtualFileManager.ChangeKind.DELETED)
  }

  override fun getTimeStamp(): Long = if (Files.exists(file)) Files.getLastModifiedTime(file).toMillis() else 0

  override fun getLength(): Long = if (Files.isRegularFile(file)) Files.size(file) else 0

  override fun toNioPath(): Path = file

  override fun equals(other: Any?) = other is LocalVirtualFile && other.file == file

  override fun hashCode() = file.hashCode()
}
