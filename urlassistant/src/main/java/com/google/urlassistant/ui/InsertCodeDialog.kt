package com.google.urlassistant.ui

import com.google.urlassistant.util.UrlAssistantBundle
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.components.JBScrollPane
import javax.swing.JComponent
import javax.swing.JTextArea

/** Dialog in which code to insert is typed; OK is enabled while the code is not blank. */
class InsertCodeDialog(project: Project?) : DialogWrapper(project) {
  private val codeArea = JTextArea(15, 60)

  init {
    title = UrlAssistantBundle.message("insert.code.dialog.title")
    codeArea.document.addDocumentListener(InsertCodeDialogDocumentListener(this))
    init()
    updateButtonStates()
  }

  override fun createCenterPanel(): JComponent = JBScrollPane(codeArea)

  fun updateButtonStates() {
    isOKActionEnabled = codeArea.text.isNotBlank()
  }
}
