package com.google.urlassistant

import com.android.tools.idea.model.StudioAndroidModuleInfo
import com.android.tools.idea.projectsystem.getAndroidFacets
import com.intellij.openapi.project.Project

/** The android:order of an intent filter; null when absent or not a number. */
data class Order(val intValue: Int?) {
  companion object {
    /** The platform honours android:order from API level 31 on. */
    private const val MIN_API_LEVEL = 31

    /** Whether a module of the project targets a platform that orders intent filters by android:order. */
    fun isSupportedFor(project: Project): Boolean =
      project.getAndroidFacets().any { facet ->
        StudioAndroidModuleInfo.getInstance(facet).targetSdkVersion.apiLevel >= MIN_API_LEVEL
      }
  }
}
