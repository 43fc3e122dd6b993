// Stand-in for the host IDE's API: builds popups. An action-group popup is a plain Swing popup menu with one
// entry per action (toggle actions as check boxes showing their state); choosing an entry performs the action.
// No popup is shown when windows may not be shown (see StandInUi).
package com.intellij.openapi.ui.popup

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.openapi.ui.StandInUi
import com.intellij.openapi.util.Condition
import java.awt.Component
import javax.swing.JCheckBoxMenuItem
import javax.swing.JMenuItem
import javax.swing.JPopupMenu
import javax.swing.MenuSelectionManager
import javax.swing.event.PopupMenuEvent
import javax.swing.event.PopupMenuListener

class JBPopupFactory private constructor() {
  enum class ActionSelectionAid { MNEMONICS }

  /** All actions are enabled in the stand-in, so [showDisabledActions] changes nothing. */
  fun createActionGroupPopup(
    title: String?,
    actionGroup: DefaultActionGroup,
    dataContext: DataContext,
    selectionAidMethod: ActionSelectionAid?,
    showDisabledActions: Boolean,
    disposeCallback: Runnable?,
    maxRowCount: Int,
    preselectActionCondition: Condition<in AnAction>?,
    actionPlace: String?,
  ) = ListPopup { owner ->
    val menu = JPopupMenu(title)
    val event = AnActionEvent(dataContext)
    for (action in actionGroup.actions) {
      val item = if (action is ToggleAction) JCheckBoxMenuItem(action.templateText, action.isSelected(event))
        else JMenuItem(action.templateText)
      item.addActionListener { action.actionPerformed(event) }
      menu.add(item)
    }
    menu.addPopupMenuListener(object : PopupMenuListener {
      override fun popupMenuWillBecomeVisible(e: PopupMenuEvent) {}
      override fun popupMenuWillBecomeInvisible(e: PopupMenuEvent) {
        disposeCallback?.run()
      }
      override fun popupMenuCanceled(e: PopupMenuEvent) {}
    })
    if (!StandInUi.isSilent) {
      menu.show(owner, 0, owner.height)
      val preselected = actionGroup.actions.indexOfFirst { preselectActionCondition?.value(it) == true }
      if (preselected >= 0) MenuSelectionManager.defaultManager().selectedPath = arrayOf(menu, menu.getComponent(preselected) as JMenuItem)
    }
  }

  companion object {
    private val instance = JBPopupFactory()

    @JvmStatic
    fun getInstance(): JBPopupFactory = instance
  }
}
