// Stand-in for the host IDE's API: code formatting. The stand-in's PSI changes already indent what they add, so
// reformatting leaves the text as it is.
package com.intellij.psi.codeStyle

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement

class CodeStyleManager private constructor(private val project: Project) {
  /** Returns [element] unchanged. */
  fun reformat(element: PsiElement): PsiElement = element

  companion object {
    @JvmStatic
    fun getInstance(project: Project): CodeStyleManager = CodeStyleManager(project)
  }
}
