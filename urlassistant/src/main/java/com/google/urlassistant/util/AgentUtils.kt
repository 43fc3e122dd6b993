package com.google.urlassistant.util

import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import org.jetbrains.android.facet.AndroidFacet

/** Helpers shared by the deep link agents. */
object AgentUtils {
  private val jsonFence = Regex("```json\\s*(.*?)```", RegexOption.DOT_MATCHES_ALL)
  private val anyFence = Regex("```[A-Za-z]*\\s*(.*?)```", RegexOption.DOT_MATCHES_ALL)

  /**
   * Returns the body of the last ```` ```json ```` block in [text], else of the last fenced block of
   * any kind, else the whole text; trimmed in each case.
   */
  fun extractJsonBlock(text: String): String {
    val block = jsonFence.findAll(text).lastOrNull() ?: anyFence.findAll(text).lastOrNull()
    return (block?.groupValues?.get(1) ?: text).trim()
  }

  /**
   * The application id of the module named [moduleName], or null when the module has no Android
   * facet or the id is not known yet (before the first sync).
   */
  fun getApplicationId(project: Project, moduleName: String): String? = runReadAction {
    ModuleManager.getInstance(project).findModuleByName(moduleName)
      ?.let { AndroidFacet.getInstance(it) }
      ?.let { ApplicationIdService.getInstance(project).getApplicationId(it) }
      ?.takeIf { it != "uninitialized.application.id" }
  }
}
