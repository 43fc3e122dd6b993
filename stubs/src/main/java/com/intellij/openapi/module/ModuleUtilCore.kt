// Stand-in for the host IDE's API: the module a PSI element belongs to (the module whose folder holds its file;
// the innermost one when module folders nest).
package com.intellij.openapi.module

import com.intellij.psi.PsiElement

object ModuleUtilCore {
  @JvmStatic
  fun findModuleForPsiElement(element: PsiElement): Module? {
    val file = element.containingFile?.virtualFile?.takeIf { it.isInLocalFileSystem } ?: return null
    return ModuleManager.getInstance(element.project).modules.filterIsInstance<ModuleImpl>()
      .filter { file.toNioPath().startsWith(it.dir) }.maxByOrNull { it.dir.nameCount }
  }
}
