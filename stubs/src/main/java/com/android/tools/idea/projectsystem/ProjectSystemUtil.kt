// Stand-in for the IDE's Android support: the Android facets of a project (one per Android module folder).
package com.android.tools.idea.projectsystem

import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import org.jetbrains.android.facet.AndroidFacet

object ProjectSystemUtil {
  @JvmStatic
  fun getAndroidFacets(project: Project): List<AndroidFacet> =
    ModuleManager.getInstance(project).modules.mapNotNull { AndroidFacet.getInstance(it) }
}
