// Stand-in for the host IDE's API: one change of a parsed file.
package com.intellij.psi

import java.util.EventObject

class PsiTreeChangeEvent(
  source: PsiManager,
  /** The changed file. */
  val file: PsiFile?,
  /** The element whose children changed. */
  val parent: PsiElement?,
  /** The added, removed or changed element (removed ones are no longer valid). */
  val child: PsiElement?,
) : EventObject(source) {
  val element: PsiElement? get() = parent

  override fun toString() = "PsiTreeChangeEvent(file=${file?.name}, parent=$parent, child=$child)"
}
