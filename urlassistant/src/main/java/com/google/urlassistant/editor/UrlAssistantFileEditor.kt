package com.google.urlassistant.editor

import com.android.tools.adtui.TreeWalker
import com.google.urlassistant.util.UrlAssistantBundle
import com.intellij.diff.util.FileEditorBase
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.components.JBScrollPane
import java.awt.AWTEvent
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.MouseWheelEvent
import javax.swing.JComponent
import javax.swing.JLayer
import javax.swing.JScrollPane
import javax.swing.SwingUtilities
import javax.swing.plaf.LayerUI

/**
 * A virtual file editor for Url Assistant panel. This is shown for [UrlAssistantVirtualFile].
 */
class UrlAssistantFileEditor(
  private val project: Project,
  private val file: UrlAssistantVirtualFile) : FileEditorBase() {

  private class WheelScrollLayerUI : LayerUI<JBScrollPane>() {

    override fun installUI(c: JComponent) {
      super.installUI(c)
      // enable mouse wheel events for layer component
      if (c is JLayer<*>) {
        // Without this mask the layer gets no wheel events and processMouseWheelEvent is never
        // called.
        c.layerEventMask = AWTEvent.MOUSE_WHEEL_EVENT_MASK
      }
    }

    override fun uninstallUI(c: JComponent) {
      // disable mouse wheel events for layer component
      if (c is JLayer<*>) {
        c.layerEventMask = 0
      }
      super.uninstallUI(c)
    }

    override fun processMouseWheelEvent(e: MouseWheelEvent, l: JLayer<out JBScrollPane>) {
      val c = e.component
      val direction = e.wheelRotation
      val main = l.view
      // Events from the main scroll pane itself need no forwarding.
      if (c is JBScrollPane && c != main) {
        // get amount of scrolling possible for nested scroll pane in scrolling direction
        val m = c.verticalScrollBar.model
        val extent = m.extent
        val minimum = m.minimum
        val maximum = m.maximum
        val value = m.value
        // True when the nested pane is already at the end it is scrolled toward. Example: minimum
        // 0, maximum 100, extent 40, value 60 is exhausted for downward rotation, since 60 >= 100
        // - 40.
        val scrollExhausted =
            direction > 0 && value >= maximum - extent || direction < 0 && value <= minimum
        // if the nested scroll pane cannot scroll further in the given direction then
        // forward event to main scroll pane by creating and dispatching sibling event
        if (scrollExhausted) {
          // Coordinates are converted into main's space; the original event is not consumed.
          main.dispatchEvent(SwingUtilities.convertMouseEvent(c, e, main))
        }
      }
    }
  }

  private val mainWindow = file.createWindow(this)

  private val panel: JComponent by lazy {
    val panel = mainWindow.asPanel()
    val hasScrollPane = TreeWalker(panel).descendants().any { it is JScrollPane }
    // A panel that already has a scroll pane is used as is, unless horizontal scrolling must be
    // forced, which needs the outer pane.
    if (hasScrollPane && !file.isHorizontalScrollMandatory()) {
      panel
    } else {
      val scrollPane = JBScrollPane(panel)
      scrollPane.verticalScrollBar.unitIncrement = 16
      scrollPane.horizontalScrollBarPolicy =
        if (file.isHorizontalScrollMandatory())
          JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS
        else
          JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED
      val layer = JLayer(scrollPane, WheelScrollLayerUI())
      // On resize, the scroll pane recomputes its layout for the new size.
      layer.addComponentListener(object : ComponentAdapter() {
        override fun componentResized(e: ComponentEvent) {
          scrollPane.revalidate()
        }
      })
      layer
    }
  }

  override fun getComponent() = panel

  override fun getPreferredFocusedComponent() = panel

  override fun getName() = UrlAssistantBundle.message("url.assistant.editor.title")

  override fun selectNotify() {
    mainWindow.selectNotify()
  }

  override fun deselectNotify() {
    mainWindow.deselectNotify()
  }

  /**
   * Gets the file that had been opened by this file editor.
   */
  override fun getFile(): VirtualFile = file
}
