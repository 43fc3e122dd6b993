// Stand-in for the IDE's Android support: Kotlin forms of the project-system queries.
package com.android.tools.idea.projectsystem

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.android.facet.AndroidFacet

fun Project.getAndroidFacets(): List<AndroidFacet> = ProjectSystemUtil.getAndroidFacets(this)

/** The manifest files of the module of [facet] (its main manifest, when it exists). */
fun getManifestFiles(facet: AndroidFacet): List<VirtualFile> =
  SourceProviders.getInstance(facet).currentSourceProviders.flatMap { it.manifestFiles }
