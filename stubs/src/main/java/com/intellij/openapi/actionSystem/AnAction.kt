// Stand-in for the host IDE's API: a user action (menu item, button, registered action).
package com.intellij.openapi.actionSystem

abstract class AnAction(val templateText: String? = null) {
  abstract fun actionPerformed(e: AnActionEvent)
}
