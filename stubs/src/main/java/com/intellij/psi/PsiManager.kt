// Stand-in for the host IDE's API: the parsed files of a project (project service). One XmlFile is kept per
// file; when the text on disk is no longer the parsed text, the file is parsed again and the old tree is invalid.
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.impl.PsiPlainFileImpl
import com.intellij.psi.impl.xml.XML_LOCK
import com.intellij.psi.impl.xml.XmlFileImpl

class PsiManager(private val project: Project) {
  private val files = HashMap<VirtualFile, XmlFileImpl>()

  /** An XmlFile for `.xml` files, a plain file otherwise; null for folders and missing files. */
  fun findFile(file: VirtualFile): PsiFile? {
    if (!file.isValid || file.isDirectory) return null
    if (!file.name.endsWith(".xml", ignoreCase = true)) return PsiPlainFileImpl(project, file)
    synchronized(XML_LOCK) {
      val text = String(file.contentsToByteArray(), Charsets.UTF_8)
      val cached = files[file]
      if (cached != null && cached.content == text) return cached
      cached?.walk { it.valid = false }
      return XmlFileImpl(project, file, text).also { files[file] = it }
    }
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): PsiManager = project.getService(PsiManager::class.java)
  }
}
