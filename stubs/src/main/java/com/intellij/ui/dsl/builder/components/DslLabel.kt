// Stand-in for the host IDE's API: a read-only HTML text component whose links open in the browser.
package com.intellij.ui.dsl.builder.components

import com.intellij.ide.BrowserUtil
import javax.swing.JEditorPane
import javax.swing.UIManager
import javax.swing.event.HyperlinkEvent

class DslLabel(type: DslLabelType) : JEditorPane() {
  init {
    contentType = "text/html"
    isEditable = false
    isOpaque = false
    border = null
    putClientProperty(HONOR_DISPLAY_PROPERTIES, true)
    font = UIManager.getFont("Label.font") ?: font
    addHyperlinkListener { event ->
      if (event.eventType == HyperlinkEvent.EventType.ACTIVATED) {
        (event.url?.toString() ?: event.description)?.let { BrowserUtil.browse(it) }
      }
    }
  }
}
