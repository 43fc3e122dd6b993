package com.google.urlassistant.util

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import org.jetbrains.android.facet.AndroidFacet

/** Tells the application id of each Android module of the project. */
@Service(Service.Level.PROJECT)
class ApplicationIdService {
  /** The module's application id, or null when the module declares none. */
  fun getApplicationId(facet: AndroidFacet): String? = facet.applicationId

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ApplicationIdService = project.getService(ApplicationIdService::class.java)
  }
}
