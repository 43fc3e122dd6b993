// Stand-in for the host IDE's API: keeps one parsed XmlFile per file of a project. When the text on disk is no
// longer the parsed text (changed outside PSI), the file is parsed again and the old tree is no longer valid.
package com.intellij.psi.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiTreeChangeEvent
import com.intellij.psi.PsiTreeChangeListener
import com.intellij.psi.impl.xml.XML_LOCK
import com.intellij.psi.impl.xml.XmlFileImpl
import java.util.concurrent.CopyOnWriteArrayList

internal enum class PsiTreeChangeKind { CHILD_ADDED, CHILD_REMOVED, CHILD_REPLACED }

class PsiManagerImpl(private val project: Project) : PsiManager() {
  private val files = HashMap<VirtualFile, XmlFileImpl>()
  private val listeners = CopyOnWriteArrayList<PsiTreeChangeListener>()

  override fun getProject(): Project = project

  override fun findFile(file: VirtualFile): PsiFile? {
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

  override fun addPsiTreeChangeListener(listener: PsiTreeChangeListener, parentDisposable: Disposable) {
    listeners.add(listener)
    Disposer.whenDisposed(parentDisposable) { listeners.remove(listener) }
  }

  internal fun fireChanged(kind: PsiTreeChangeKind, file: PsiFile, parent: PsiElement, child: PsiElement) {
    val event = PsiTreeChangeEvent(this, file, parent, child)
    for (listener in listeners) {
      when (kind) {
        PsiTreeChangeKind.CHILD_ADDED -> listener.childAdded(event)
        PsiTreeChangeKind.CHILD_REMOVED -> listener.childRemoved(event)
        PsiTreeChangeKind.CHILD_REPLACED -> listener.childReplaced(event)
      }
    }
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): PsiManagerImpl = project.getService(PsiManagerImpl::class.java)
  }
}
