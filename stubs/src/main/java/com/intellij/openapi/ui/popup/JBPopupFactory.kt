// Stand-in for the host IDE's API: builds popups. An action-group popup is a plain Swing popup menu with one
// entry per action (toggle actions as check boxes showing their state); choosing an entry performs the action.
// No popup is shown when windows may not be shown (see StandInUi).
package com.intellij.openapi.ui.popup

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.openapi.ui.StandInUi
import com.intellij.openapi.util.Condition
import java.awt.Component
import javax.swing.JCheckBoxMenuItem
import javax.swing.JMenuItem
import javax.swing.JPopupMenu
import javax.swing.MenuElement
import javax.swing.MenuSelectionManager
import javax.swing.event.PopupMenuEvent
import javax.swing.event.PopupMenuListener

open class JBPopupFactory protected constructor() {
  enum class ActionSelectionAid { MNEMONICS }

  fun createActionGroupPopup(
    title: String?,
    actionGroup: ActionGroup,
    dataContext: DataContext,
    selectionAidMethod: ActionSelectionAid?,
    showDisabledActions: Boolean,
    disposeCallback: Runnable?,
    maxRowCount: Int,
    preselectActionCondition: Condition<in AnAction>?,
    actionPlace: String?,
  ): ListPopup = ActionGroupPopup(
    title, actionGroup, dataContext, showDisabledActions, disposeCallback, preselectActionCondition, actionPlace ?: "",
  )

  private class ActionGroupPopup(
    private val title: String?,
    private val group: ActionGroup,
    private val dataContext: DataContext,
    private val showDisabledActions: Boolean,
    private val disposeCallback: Runnable?,
    private val preselect: Condition<in AnAction>?,
    private val place: String,
  ) : ListPopup {
    override fun showUnderneathOf(owner: Component) {
      val menu = JPopupMenu(title)
      var preselected: MenuElement? = null
      for (action in group.getChildren(event())) {
        val presentation = action.templatePresentation.clone()
        val event = event(presentation)
        action.update(event)
        if (!presentation.isVisible || (!presentation.isEnabled && !showDisabledActions)) continue
        val item = if (action is ToggleAction) {
          JCheckBoxMenuItem(presentation.text, action.isSelected(event))
        } else {
          JMenuItem(presentation.text)
        }
        item.icon = presentation.icon
        item.isEnabled = presentation.isEnabled
        item.addActionListener { action.actionPerformed(event(presentation)) }
        menu.add(item)
        if (preselected == null && preselect?.value(action) == true) preselected = item
      }
      menu.addPopupMenuListener(object : PopupMenuListener {
        override fun popupMenuWillBecomeVisible(e: PopupMenuEvent) {}
        override fun popupMenuWillBecomeInvisible(e: PopupMenuEvent) {
          disposeCallback?.run()
        }
        override fun popupMenuCanceled(e: PopupMenuEvent) {}
      })
      if (StandInUi.isSilent) return
      menu.show(owner, 0, owner.height)
      preselected?.let { MenuSelectionManager.defaultManager().selectedPath = arrayOf(menu, it) }
    }

    private fun event(presentation: Presentation = Presentation()) =
      AnActionEvent(dataContext, place, presentation)
  }

  companion object {
    private val instance = JBPopupFactory()

    @JvmStatic
    fun getInstance(): JBPopupFactory = instance
  }
}
