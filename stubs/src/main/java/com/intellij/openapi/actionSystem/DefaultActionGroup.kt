// Stand-in for the host IDE's API: an action group over a fixed list of actions.
package com.intellij.openapi.actionSystem

open class DefaultActionGroup(actions: List<AnAction>) : ActionGroup() {
  private val actions = actions.toList()

  override fun getChildren(e: AnActionEvent?): Array<AnAction> = actions.toTypedArray()
}
