// Stand-in for the host IDE's API: the context of one performance (or update) of an action.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project

class AnActionEvent @JvmOverloads constructor(
  val dataContext: DataContext,
  val place: String = "",
  val presentation: Presentation = Presentation(),
) {
  val project: Project?
    get() = getData(CommonDataKeys.PROJECT)

  fun <T> getData(key: DataKey<T>): T? = key.getData(dataContext)
}
