// Stand-in for the host IDE's API: a user action (menu item, button, registered action).
package com.intellij.openapi.actionSystem

import javax.swing.Icon

abstract class AnAction @JvmOverloads constructor(text: String? = null, description: String? = null, icon: Icon? = null) {
  /** The look of the action before any update. */
  val templatePresentation: Presentation = Presentation(text, description, icon)

  /** Called before the action is shown, to update `e.presentation`. */
  open fun update(e: AnActionEvent) {}

  abstract fun actionPerformed(e: AnActionEvent)
}
