// Stand-in for the host IDE's API: the common data keys.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project

object CommonDataKeys {
  @JvmField
  val PROJECT = DataKey<Project>("project")
}
