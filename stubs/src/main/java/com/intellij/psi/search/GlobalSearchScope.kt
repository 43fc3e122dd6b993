// Stand-in for the host IDE's API: which modules a search looks in.
package com.intellij.psi.search

import com.intellij.openapi.module.Module

class GlobalSearchScope private constructor(val modules: List<Module>) {
  companion object {
    /** The module (stand-in modules have no dependencies). */
    @JvmStatic
    fun moduleWithDependenciesScope(module: Module): GlobalSearchScope = GlobalSearchScope(listOf(module))
  }
}
