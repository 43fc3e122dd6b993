// Stand-in for the host IDE's API: a class declaration found in a source file; its range covers the keyword
// and the name.
package com.intellij.psi.impl

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

class PsiClassImpl internal constructor(
  private val file: PsiFile,
  private val name: String,
  private val qualifiedName: String,
  private val start: Int,
  private val end: Int,
) : PsiClass {
  override fun getName(): String = name

  override fun getQualifiedName(): String = qualifiedName

  override fun getProject(): Project = file.project

  override fun getContainingFile(): PsiFile = file

  override fun getParent(): PsiElement = file

  override fun getChildren(): Array<PsiElement> = PsiElement.EMPTY_ARRAY

  override fun getTextRange(): TextRange = TextRange(start, end)

  override fun getText(): String = file.text.substring(start, end)

  override fun isValid(): Boolean = file.isValid
}
