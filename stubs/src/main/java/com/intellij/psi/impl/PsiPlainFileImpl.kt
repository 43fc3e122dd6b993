// Stand-in for the host IDE's API: a file that is not XML, seen as one element holding its text.
package com.intellij.psi.impl

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

class PsiPlainFileImpl internal constructor(private val project: Project, private val file: VirtualFile) : PsiFile {
  override fun getProject(): Project = project

  override fun getContainingFile(): PsiFile = this

  override fun getParent(): PsiElement? = null

  override fun getChildren(): Array<PsiElement> = PsiElement.EMPTY_ARRAY

  override fun getTextRange(): TextRange = TextRange(0, getText().length)

  override fun getText(): String = if (file.isValid) String(file.contentsToByteArray(), Charsets.UTF_8) else ""

  override fun isValid(): Boolean = file.isValid

  override fun getVirtualFile(): VirtualFile = file

  override fun getName(): String = file.name
}
