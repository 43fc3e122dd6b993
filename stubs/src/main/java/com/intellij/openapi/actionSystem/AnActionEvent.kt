// Stand-in for the host IDE's API: the context of one performance of an action.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project

class AnActionEvent(private val dataContext: DataContext) {
  val project: Project?
    get() = dataContext.getData(CommonDataKeys.PROJECT.name) as Project?
}
