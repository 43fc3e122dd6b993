/*
 * Re-evaluates the insert code dialog's button states after every text insertion, removal or
 * attribute change in the document it listens to.
 */
package com.google.urlassistant.ui

import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

/** Document listener for the insert code dialog. */
class InsertCodeDialogDocumentListener(private val dialog: InsertCodeDialog) :
  DocumentListener {
  override fun insertUpdate(e: DocumentEvent) = dialog.updateButtonStates()

  override fun removeUpdate(e: DocumentEvent) = dialog.updateButtonStates()

  override fun changedUpdate(e: DocumentEvent) = dialog.updateButtonStates()
}
