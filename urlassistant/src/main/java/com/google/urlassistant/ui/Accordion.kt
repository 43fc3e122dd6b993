package com.google.urlassistant.ui

import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Cursor
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * A header with a chevron that shows or hides [content] below it. A click on the header, or Enter
 * or Space while it has focus, toggles it. [headerTrailing] sits at the header's right end and
 * does not toggle.
 */
class Accordion(
  parentDisposable: Disposable,
  background: Color,
  private val content: JComponent,
  header: JComponent,
  expanded: Boolean = false,
  headerTrailing: JComponent? = null,
) : JPanel(BorderLayout()) {
  private val chevron = JLabel()
  private val headerPanel = JPanel(BorderLayout())

  var isExpanded by AccordionExpandedProperty(expanded, this)

  init {
    this.background = background
    headerPanel.background = background
    headerPanel.isFocusable = true
    headerPanel.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
    headerPanel.add(chevron, BorderLayout.WEST)
    headerPanel.add(header, BorderLayout.CENTER)
    headerTrailing?.let { headerPanel.add(it, BorderLayout.EAST) }
    headerPanel.addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) {
        headerPanel.requestFocusInWindow()
        isExpanded = !isExpanded
      }
    })
    headerPanel.addKeyListener(object : KeyAdapter() {
      override fun keyPressed(e: KeyEvent) {
        if (e.keyCode == KeyEvent.VK_ENTER || e.keyCode == KeyEvent.VK_SPACE) {
          isExpanded = !isExpanded
        }
      }
    })
    add(headerPanel, BorderLayout.NORTH)
    add(content, BorderLayout.CENTER)
    handleExpand(expanded)
  }

  /** Shows or hides the content and turns the chevron to match. */
  fun handleExpand(expanded: Boolean) {
    chevron.icon = if (expanded) AllIcons.General.ChevronDown else AllIcons.General.ChevronRight
    content.isVisible = expanded
    revalidate()
    repaint()
  }
}
