// Stand-in for the host IDE's API: the module a file or PSI element belongs to (the module whose folder holds it;
// the innermost one when module folders nest).
package com.intellij.openapi.module

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import java.nio.file.Path

object ModuleUtilCore {
  @JvmStatic
  fun findModuleForPsiElement(element: PsiElement): Module? {
    val file = element.containingFile?.virtualFile ?: return null
    return findModuleForFile(file, element.project)
  }

  @JvmStatic
  fun findModuleForFile(file: VirtualFile, project: Project): Module? {
    if (!file.isInLocalFileSystem) return null
    val path = file.toNioPath().toAbsolutePath().normalize()
    return ModuleManager.getInstance(project).modules
      .filterIsInstance<ModuleImpl>()
      .filter { path.startsWith(it.dir) }
      .maxByOrNull { it.dir.nameCount }
  }
}
