// Stand-in for the IDE's Android support: the source sets of an Android module. A stand-in module has one,
// holding its AndroidManifest.xml.
package com.android.tools.idea.projectsystem

import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.android.facet.AndroidFacet

class SourceProviders private constructor(private val facet: AndroidFacet) {
  val currentSourceProviders: List<NamedIdeaSourceProvider>
    get() = listOf(NamedIdeaSourceProvider(listOfNotNull(facet.manifestFile)))

  companion object {
    @JvmStatic
    fun getInstance(facet: AndroidFacet): SourceProviders = SourceProviders(facet)
  }
}

class NamedIdeaSourceProvider(val manifestFiles: List<VirtualFile>)
