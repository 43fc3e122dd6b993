package com.google.urlassistant.editor

import com.intellij.openapi.Disposable
import javax.swing.JComponent

/** A window of the assistant shown in an editor tab by [UrlAssistantFileEditor]. */
interface UrlAssistantWindowBase : Disposable {
  /** The component the tab shows. */
  fun asPanel(): JComponent

  /** Called when the tab is selected. */
  fun selectNotify()

  /** Called when the tab is deselected. */
  fun deselectNotify() {}

  fun isDisposed(): Boolean
}
