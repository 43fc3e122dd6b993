// Stand-in for the host IDE's API: which modules a search looks in.
package com.intellij.psi.search

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project

class GlobalSearchScope private constructor(private val project: Project, private val fixedModules: List<Module>?) {
  /** The modules searched (all of the project's, for a project-wide scope). */
  val modules: List<Module> get() = fixedModules ?: ModuleManager.getInstance(project).modules.toList()

  companion object {
    /** The module (stand-in modules have no dependencies). */
    @JvmStatic
    fun moduleWithDependenciesScope(module: Module): GlobalSearchScope = GlobalSearchScope(module.project, listOf(module))

    @JvmStatic
    fun allScope(project: Project): GlobalSearchScope = GlobalSearchScope(project, null)
  }
}
