package com.google.urlassistant.ui.tables

import com.android.annotations.concurrency.UiThread
import com.google.urlassistant.util.UrlAssistantBundle
import com.intellij.icons.AllIcons
import javax.swing.table.DefaultTableCellRenderer

/** Renders a row's action cell as an arrow that opens the row's details. */
@UiThread
internal class ArrowButtonCellRenderer : DefaultTableCellRenderer() {
  init {
    icon = AllIcons.General.ArrowRight
    getAccessibleContext().accessibleDescription = UrlAssistantBundle.message("overview.space.to.view.link.details")
  }

  /** The cell shows only the arrow, not the row's link. */
  override fun setValue(value: Any?) {}
}
