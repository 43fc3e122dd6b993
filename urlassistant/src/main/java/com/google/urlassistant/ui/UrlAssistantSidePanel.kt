package com.google.urlassistant.ui

import com.android.annotations.concurrency.UiThread
import com.google.urlassistant.editor.UrlAssistantWindowBase
import com.google.urlassistant.ui.tables.AppLinkOverview
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * The assistant's panel: shows the link overview, or a page opened from it such as a link's
 * details. Pages and their models are disposed with this panel.
 */
@UiThread
class UrlAssistantSidePanel(private val project: Project, parentDisposable: Disposable) :
  JPanel(BorderLayout()), UrlAssistantWindowBase {
  private var isDisposed = false
  private var content: JComponent? = null
  private val overview: AppLinkOverview by lazy { AppLinkOverview(project, this) }

  init {
    Disposer.register(parentDisposable, this)
    showOverview()
  }

  /** Shows [c] in place of the current page; a page left behind that is disposable is disposed. */
  fun setContent(c: JComponent) {
    val previous = content
    content = c
    removeAll()
    add(c, BorderLayout.CENTER)
    revalidate()
    repaint()
    if (previous != null && previous !== c && previous !== overview && previous is Disposable) {
      Disposer.dispose(previous)
    }
  }

  /** Returns to the link overview. */
  fun showOverview() {
    setContent(overview)
  }

  override fun asPanel(): JComponent = this

  override fun selectNotify() {}

  override fun isDisposed() = isDisposed

  override fun dispose() {
    isDisposed = true
  }
}
