// Stand-in for the host IDE's API: an action holding other actions (a menu or popup).
package com.intellij.openapi.actionSystem

abstract class ActionGroup @JvmOverloads constructor(text: String? = null) : AnAction(text) {
  abstract fun getChildren(e: AnActionEvent?): Array<AnAction>

  /** A group is opened, not performed. */
  override fun actionPerformed(e: AnActionEvent) {}
}
