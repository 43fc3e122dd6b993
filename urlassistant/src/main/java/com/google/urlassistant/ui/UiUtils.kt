package com.google.urlassistant.ui

import com.google.urlassistant.datalayer.db.DalApisConsentStore
import com.google.urlassistant.playdynamicfilters.PlayDynamicFiltersStatusStore
import com.google.urlassistant.util.UrlAssistantBundle
import com.intellij.icons.AllIcons
import com.intellij.ide.ui.UISettingsListener
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBLabel
import com.intellij.ui.dsl.builder.BottomGap
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.TopGap
import com.intellij.util.ui.JBUI
import java.awt.Color
import java.awt.Cursor
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import javax.accessibility.AccessibleContext
import javax.swing.DefaultListCellRenderer
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTextArea
import javax.swing.ListCellRenderer
import javax.swing.UIManager

/** Layout helpers and small components shared by the assistant's panels. */
object UiUtils {
  /** Space around text blocks. */
  @JvmField val TEXT_BOX_INSETS: Insets = JBUI.insets(5, 3)

  /** Foreground of error texts. */
  @JvmField val RED_TEXT_COLOR: Color = JBColor.namedColor("UrlAssistant.errorForeground", 0xC7222D, 0xFF5261)

  /** A label whose text changes are announced to screen readers. */
  class AccessibilityDynamicUpdatesLabel(text: String) : JBLabel(text) {
    override fun setText(text: String?) {
      val oldText = getText()
      super.setText(text)
      getAccessibleContext()?.firePropertyChange(AccessibleContext.ACCESSIBLE_NAME_PROPERTY, oldText, text)
    }
  }

  /** Read-only text that wraps at word boundaries and shows the background behind it. */
  class MultilineText(text: String) : JTextArea(text) {
    init {
      lineWrap = true
      wrapStyleWord = true
      isEditable = false
      isOpaque = false
      border = JBUI.Borders.empty()
      font = UIManager.getFont("Label.font")
    }
  }

  /** A full-width row at grid row [row], column [gridx]. */
  fun createConstraintsForRow(row: Int = 0, gridx: Int = 0): GridBagConstraints =
    GridBagConstraints().apply {
      this.gridx = gridx
      gridy = row
      weightx = 1.0
      fill = GridBagConstraints.HORIZONTAL
    }

  /** A cell at grid row [row], column [gridx] that takes all spare width and height. */
  fun createConstraintsForExpander(row: Int = 0, gridx: Int = 0): GridBagConstraints =
    GridBagConstraints().apply {
      this.gridx = gridx
      gridy = row
      weightx = 1.0
      weighty = 1.0
      fill = GridBagConstraints.BOTH
    }

  /** A control at column [gridx] set a little apart from the control on its left. */
  fun createConstraintsForRelatedControls(gridx: Int = 0): GridBagConstraints =
    GridBagConstraints().apply {
      this.gridx = gridx
      weighty = 1.0
      fill = GridBagConstraints.VERTICAL
      insets = JBUI.insets(0, 5, 0, 0)
    }

  /** A row with a Back link that returns [sidePanel] to the overview. */
  fun createBackButtonRow(sidePanel: UrlAssistantSidePanel): JComponent {
    val backButton = giveLinkStyles(JButton(UrlAssistantBundle.message("overview.back"), AllIcons.Actions.Back), sidePanel)
    backButton.addActionListener { sidePanel.showOverview() }
    return JPanel(GridBagLayout()).apply {
      add(backButton, GridBagConstraints().apply { anchor = GridBagConstraints.WEST })
      add(JPanel(), createConstraintsForRow(gridx = 1))
    }
  }

  /**
   * [content] followed by an information icon that is shown while an app of [project] uses Play
   * dynamic filters, which local link tests do not apply.
   */
  fun createPlayDynamicFiltersComponent(parent: Disposable, project: Project, content: JComponent): JComponent {
    val store = PlayDynamicFiltersStatusStore.getInstance(project)
    val infoIcon =
      JBLabel(AllIcons.General.BalloonInformation).apply {
        toolTipText = UrlAssistantBundle.message("play.dynamic.filters.used.tooltip")
        isVisible = store.isAnyAppIdUsingPlayDynamicFilters
      }
    store.addListener(parent) {
      ApplicationManager.getApplication().invokeLater { infoIcon.isVisible = store.isAnyAppIdUsingPlayDynamicFilters }
    }
    return JPanel(GridBagLayout()).apply {
      add(content, GridBagConstraints().apply { weighty = 1.0; fill = GridBagConstraints.VERTICAL })
      add(infoIcon, GridBagConstraints().apply { gridx = 1; insets = JBUI.insets(0, 3, 0, 0) })
    }
  }

  /**
   * The request to allow the website checks, with a button that gives the consent. The row is
   * hidden while consent is given.
   */
  fun createDalApisConsentRow(parent: Disposable, project: Project): JComponent {
    val store = DalApisConsentStore.getInstance(project)
    val row = JPanel(GridBagLayout())
    row.add(MultilineText(UrlAssistantBundle.message("dal.api.consent.description")), createConstraintsForRow().apply { insets = TEXT_BOX_INSETS })
    val acceptButton = JButton(UrlAssistantBundle.message("dal.api.consent.accept"))
    acceptButton.addActionListener { store.isConsented = true }
    row.add(acceptButton, GridBagConstraints().apply { gridx = 1; insets = TEXT_BOX_INSETS })
    row.isVisible = !store.isConsented
    store.addListener(parent) { consented: Boolean ->
      ApplicationManager.getApplication().invokeLater { row.isVisible = !consented }
    }
    return row
  }

  /** Makes [button] look like a hyperlink, again after each change of the UI settings. */
  fun giveLinkStyles(button: JButton, parent: Disposable): JButton {
    fun applyStyles() {
      removeButtonStyles(button)
      button.foreground = JBColor.namedColor("Link.activeForeground", 0x2470B3, 0x589DF6)
      button.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
    }
    applyStyles()
    reapplyOnUiSettingsChange(parent) { applyStyles() }
    return button
  }

  /** Strips [button] down to its text or icon, again after each change of the UI settings. */
  fun removeButtonStyles(button: JButton, parent: Disposable): JButton {
    removeButtonStyles(button)
    reapplyOnUiSettingsChange(parent) { removeButtonStyles(button) }
    return button
  }

  private fun removeButtonStyles(button: JButton) {
    button.border = JBUI.Borders.empty()
    button.isBorderPainted = false
    button.isContentAreaFilled = false
    button.isFocusPainted = false
    button.isOpaque = false
    button.margin = Insets(0, 0, 0, 0)
  }

  private fun reapplyOnUiSettingsChange(parent: Disposable, apply: () -> Unit) {
    ApplicationManager.getApplication().messageBus.connect(parent)
      .subscribe(UISettingsListener.TOPIC, UISettingsListener { apply() })
  }

  /** A list renderer that shows each item as the string [text] gives for it. */
  fun createListCellRendererWithCustomString(text: (Any?) -> String): ListCellRenderer<Any?> {
    val defaultRenderer = DefaultListCellRenderer()
    return ListCellRenderer { list, value, index, isSelected, cellHasFocus ->
      defaultRenderer.getListCellRendererComponent(list, text(value), index, isSelected, cellHasFocus)
    }
  }

  /** A group, titled when [title] is given, with no gap above or below it. */
  fun Panel.groupWithoutVerticalInsets(title: String? = null, init: Panel.() -> Unit): Row =
    group(title, init).topGap(TopGap.NONE).bottomGap(BottomGap.NONE)
}
