/*
 * Builds a scrollable detail page for one link from an AppLinkDetailModel. The page shows text
 * rows, a checks status line, the last check time and a button row, followed by one collapsible
 * Accordion for each app check and each web check. Each accordion takes its explanation and
 * reference link from the model's companion helpers. The manifest fix runs model.autoFix in a
 * coroutine on the UI thread and then returns to the overview. The web fix opens single-domain
 * JSON generation for the link's host.
 */
package com.google.urlassistant.ui

import com.android.annotations.concurrency.UiThread
import com.android.tools.idea.concurrency.AndroidCoroutineScope
import com.android.tools.idea.concurrency.AndroidDispatchers
import com.google.urlassistant.ui.UiUtils.MultilineText
import com.google.urlassistant.ui.UiUtils.TEXT_BOX_INSETS
import com.google.urlassistant.ui.UiUtils.createBackButtonRow
import com.google.urlassistant.ui.UiUtils.createConstraintsForExpander
import com.google.urlassistant.ui.UiUtils.createConstraintsForRow
import com.google.urlassistant.ui.UiUtils.giveLinkStyles
import com.google.urlassistant.ui.digitalassetlink.SingleDomainJsonGeneration
import com.google.urlassistant.ui.models.AppLinkDetailModel
import com.google.urlassistant.util.UrlAssistantBundle
import com.intellij.icons.AllIcons
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBScrollPane
import java.awt.Color
import java.awt.FlowLayout
import java.awt.GridBagLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.SwingConstants
import javax.swing.UIManager
import kotlinx.coroutines.launch

/**
 * The detail page of one link: what it is, the result of each of its checks with an explanation
 * and a reference, and buttons that fix its manifest issues or its web checks. Leaving the page
 * disposes it, and with it its model.
 */
@UiThread
class AppLinkDetail(
  private val project: Project,
  private val sidePanel: UrlAssistantSidePanel,
  private val model: AppLinkDetailModel,
) : JPanel(GridBagLayout()), Disposable {
  /**
   * Enabled in createButtonRow only when the link has failed intent filter checks.
   */
  private val fixButton = JButton(UrlAssistantBundle.message("app.link.detail.fix"))

  init {
    // The back button row is added to this page itself rather than to details, so it stays in view
    // while the details scroll.
    add(createBackButtonRow(sidePanel), createConstraintsForRow())
    val details = JPanel(GridBagLayout())
    // Each add takes the next grid row. With no app checks and no web checks, the five fixed rows
    // use 0 to 4 and the filler lands on row 5.
    var row = 0
    details.add(MultilineText(model.basicInformation), createConstraintsForRow(row++).apply { insets = TEXT_BOX_INSETS })
    details.add(MultilineText(model.extraInformation), createConstraintsForRow(row++).apply { insets = TEXT_BOX_INSETS })
    details.add(
      JBLabel(model.checksMessage, model.checksIcon, SwingConstants.LEFT).apply { foreground = model.checksColor },
      createConstraintsForRow(row++).apply { insets = TEXT_BOX_INSETS },
    )
    details.add(JBLabel(model.lastLinkCheckRuntime), createConstraintsForRow(row++).apply { insets = TEXT_BOX_INSETS })
    details.add(createButtonRow(), createConstraintsForRow(row++))

    val link = model.link
    val appCheckResults = link.appCheckSummary.intentFilterCheckResults
    // The section label appears only when there is at least one app check result.
    if (appCheckResults.isNotEmpty()) {
      details.add(JBLabel(UrlAssistantBundle.message("app.link.detail.app.checks")), createConstraintsForRow(row++).apply { insets = TEXT_BOX_INSETS })
    }
    appCheckResults.forEach { result ->
      val accordion =
        createCheckAccordion(
          result.checkName.name,
          result.isCheckPassed,
          AppLinkDetailModel.checkResultToExplanation(result),
          AppLinkDetailModel.checkNameToReferenceLink(result.checkName),
        )
      details.add(accordion, createConstraintsForRow(row++))
    }
    val webCheckSummary = link.webCheckSummary
    // A link can have no web check summary at all. The web section is skipped then, just as it is
    // when the result list is empty.
    if (webCheckSummary != null && webCheckSummary.webAssociationCheckResults.isNotEmpty()) {
      details.add(JBLabel(UrlAssistantBundle.message("app.link.detail.web.checks")), createConstraintsForRow(row++).apply { insets = TEXT_BOX_INSETS })
      webCheckSummary.webAssociationCheckResults.forEach { result ->
        val accordion =
          createCheckAccordion(
            result.checkName.name,
            result.isCheckPassed,
            AppLinkDetailModel.checkResultToExplanation(result, webCheckSummary),
            AppLinkDetailModel.checkNameToReferenceLink(result.checkName),
          )
        details.add(accordion, createConstraintsForRow(row++))
      }
    }
    // Takes the remaining height, so the rows above stay at the top.
    details.add(JPanel(), createConstraintsForExpander(row))
    // Row 1 with expander constraints lets the scroll pane take the remaining height below the
    // back button row.
    add(JBScrollPane(details), createConstraintsForExpander(1))
  }

  private fun createButtonRow(): JComponent {
    val buttons = JPanel(FlowLayout(FlowLayout.LEFT))
    // A count of 0 failed intent filter checks leaves the button disabled from the start.
    fixButton.isEnabled = model.link.appCheckSummary.totalFailedIntentFilterChecks > 0
    fixButton.addActionListener {
      // Disabled before launching, so repeated clicks cannot start a second autoFix while one is
      // running. Nothing on this page enables it again.
      fixButton.isEnabled = false
      // The scope is tied to the model, which dispose releases. The block runs on the UI thread,
      // so the Swing calls after autoFix are made there.
      AndroidCoroutineScope(model).launch(AndroidDispatchers.uiThread) {
        model.autoFix()
        // The fix changed the manifest, so this page is out of date; the overview lists the links
        // again. Nothing changes if another page was opened in the meantime.
        if (parent != null) sidePanel.showOverview()
      }
    }
    buttons.add(fixButton)
    if (model.showFixWebChecksButton) {
      val tooltip = model.fixWebChecksTooltip
      val fixWebChecksButton = JButton(UrlAssistantBundle.message("app.link.detail.fix.web"))
      // A tooltip is only given when generating JSON would not help.
      fixWebChecksButton.isEnabled = tooltip.isEmpty()
      fixWebChecksButton.toolTipText = tooltip.ifEmpty { null }
      fixWebChecksButton.addActionListener {
        // Without a raw host there is no domain to generate JSON for, so the click does nothing.
        val domain = model.link.singleLinkDataTagConfig.rawHost ?: return@addActionListener
        SingleDomainJsonGeneration.open(project, domain, model.link.activityConfig.applicationId)
      }
      buttons.add(fixWebChecksButton)
    }
    return buttons
  }

  private fun createCheckAccordion(checkName: String, passed: Boolean, explanation: String, referenceLink: String): Accordion {
    val content = JPanel(GridBagLayout())
    content.add(MultilineText(explanation), createConstraintsForRow(0).apply { insets = TEXT_BOX_INSETS })
    val referenceButton = giveLinkStyles(JButton(UrlAssistantBundle.message("app.link.detail.learn.more")), model)
    referenceButton.addActionListener { BrowserUtil.browse(referenceLink) }
    content.add(referenceButton, createConstraintsForRow(1))
    // Turns the enum name into a label. For example, HTTPS_ACCESSIBILITY becomes
    // https_accessibility, then https accessibility, then Https accessibility.
    val header =
      JBLabel(
        checkName.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() },
        if (passed) AllIcons.RunConfigurations.TestPassed else AllIcons.General.Error,
        SwingConstants.LEFT,
      )
    // Failed checks start expanded.
    return Accordion(model, UIManager.get("Panel.background") as Color, content, header, !passed)
  }

  override fun dispose() {
    // Leaving the page ends the model's lifetime too, and with it the coroutine scope created from
    // the model for the fix.
    Disposer.dispose(model)
  }
}
