// Stand-in for the host IDE's API: the parsed files of a project, and listeners of their changes.
package com.intellij.psi

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.impl.PsiManagerImpl

abstract class PsiManager {
  abstract fun getProject(): Project

  /** The parsed file for [file]: an XmlFile for `.xml` files, a plain file otherwise; null for folders
   * and missing files. */
  abstract fun findFile(file: VirtualFile): PsiFile?

  /** [listener] hears of every PSI change of this project's files until [parentDisposable] is disposed. */
  abstract fun addPsiTreeChangeListener(listener: PsiTreeChangeListener, parentDisposable: Disposable)

  companion object {
    @JvmStatic
    fun getInstance(project: Project): PsiManager = PsiManagerImpl.getInstance(project)
  }
}
