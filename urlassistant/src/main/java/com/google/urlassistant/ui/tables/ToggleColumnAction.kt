/*
 * Ties a toggle action, labelled with the option's name, to that option's selected flag, which it
 * reads and writes.
 */
package com.google.urlassistant.ui.tables

import com.google.urlassistant.ui.models.BaseTableColumnOption
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ToggleAction

/** Shows or hides the table column of [columnOption]. */
class ToggleColumnAction(val columnOption: BaseTableColumnOption) : ToggleAction(columnOption.name) {
  override fun isSelected(e: AnActionEvent): Boolean = columnOption.selected

  override fun setSelected(e: AnActionEvent, state: Boolean) {
    columnOption.selected = state
  }
}
