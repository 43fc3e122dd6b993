// Stand-in for the host IDE's API: a document listener that reports every kind of change as one call.
package com.intellij.ui

import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

abstract class DocumentAdapter : DocumentListener {
  override fun insertUpdate(e: DocumentEvent) = textChanged(e)

  override fun removeUpdate(e: DocumentEvent) = textChanged(e)

  override fun changedUpdate(e: DocumentEvent) = textChanged(e)

  protected abstract fun textChanged(e: DocumentEvent)
}
