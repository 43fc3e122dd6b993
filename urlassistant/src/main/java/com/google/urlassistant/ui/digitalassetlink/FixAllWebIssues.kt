/*
 * Builds and rebuilds an editor-tab panel that shows, from a FixAllWebIssuesModel, which domains
 * have newly generated JSON and which need manual fixing. On construction the panel registers
 * itself for disposal under the parent, subscribes to model changes, draws itself once and logs an
 * OPENED usage event. Each model notification discards every child component and rebuilds the
 * whole layout with the Kotlin UI DSL. Row buttons call back into the model to refresh checks or
 * save files, and they open a per-domain diff tab. The companion's open is the entry point that
 * creates or reuses the tab.
 */
package com.google.urlassistant.ui.digitalassetlink

import com.android.annotations.concurrency.UiThread
import com.google.urlassistant.editor.UrlAssistantVirtualFile
import com.google.urlassistant.editor.UrlAssistantWindowBase
import com.google.urlassistant.ui.Accordion
import com.google.urlassistant.ui.UiUtils
import com.google.urlassistant.ui.models.digitalassetlink.FixAllWebIssuesModel
import com.google.urlassistant.util.UrlAssistantBundle
import com.google.urlassistant.util.UsageTrackerUtils
import com.google.wireless.android.sdk.stats.AppLinksAssistantEvent.EventSource.FIX_WEB_CHECKS_CREATE_JSON_BUTTON
import com.google.wireless.android.sdk.stats.AppLinksAssistantEvent.EventSource.FIX_WEB_CHECKS_SAVE_JSON_BUTTON
import com.google.wireless.android.sdk.stats.AppLinksAssistantEvent.EventSource.FIX_WEB_CHECKS_SINGLE_DOMAIN_DIFF_BUTTON
import com.google.wireless.android.sdk.stats.AppLinksAssistantEvent.EventState
import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileChooser.FileChooser.chooseFile
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory.createSingleFolderDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ex.IdeFocusTraversalPolicy
import com.intellij.ui.components.JBLabel
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.BottomGap
import com.intellij.ui.dsl.builder.TopGap
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.components.DslLabel
import com.intellij.ui.dsl.builder.components.DslLabelType
import com.intellij.util.ui.JBUI.Borders.empty
import java.awt.BorderLayout
import java.awt.Color
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.SwingConstants
import javax.swing.UIManager

/** UI for fixing digital asset links checks. */
@UiThread
class FixAllWebIssues(
  val project: Project,
  private val parentDisposable: Disposable,
  val model: FixAllWebIssuesModel = FixAllWebIssuesModel(project, parentDisposable)
) : JPanel(BorderLayout()), UrlAssistantWindowBase {

  /**
   * Set only by dispose and reported through isDisposed.
   */
  private var isDisposed = false

  init {
    // When the parent disposable is disposed, this panel's dispose runs, which flips isDisposed.
    Disposer.register(parentDisposable, this)
    // Every model notification triggers a full rebuild rather than an incremental update, so any
    // per-row state such as accordion expansion is recreated from scratch.
    model.addListener(this) { updateUi() }
    updateUi()
    UsageTrackerUtils.log(project) {
      it
        .setEventSource(FIX_WEB_CHECKS_CREATE_JSON_BUTTON)
        .setEventState(EventState.OPENED)
    }
  }

  /**
   * Components are replaced after layout has already happened, so revalidate and repaint are
   * needed for Swing to lay out and draw the new tree.
   */
  private fun updateUi() {
    instantiateUi()
    revalidate()
    repaint()
  }

  private fun instantiateUi() {
    // Clearing first keeps repeated rebuilds from stacking copies of the dialog panel.
    removeAll()

    // If either domain list is still null, the method returns here and the panel is left empty
    // until a later notification.
    val domainsWithNewJson = model.domainsWithNewJson ?: return
    val domainsNeedingManualFixing = model.domainsNeedingManualFixing ?: return

    // lateinit because the button is only assigned inside the DSL lambda below, but it is read
    // afterwards in invokeLater; the first row is always built, so it is set before that read.
    lateinit var retryButton: JButton
    val dialogPanel = panel {
      group(UrlAssistantBundle.message("fix.all.web.issues.tab.header")) {
        row {
          val description =
            when {
              // The first matching branch wins; != true treats both null and false as no domains.
              // For example, a null flag with two empty lists still selects the no-links text, not
              // the success text.
              model.atLeastOneDomainExists != true -> "fix.all.web.issues.no.links.description"
              domainsWithNewJson.isEmpty() && domainsNeedingManualFixing.isEmpty() ->
                "fix.all.web.issues.successful.blank.description"
              // Example: no domains with new JSON and two needing manual work selects the
              // no-autofix text; any non-empty JSON list falls through to the general description.
              domainsWithNewJson.isEmpty() && domainsNeedingManualFixing.isNotEmpty() ->
                "fix.all.web.issues.no.autofix.domains.description"
              else -> "fix.all.web.issues.description"
            }.let(UrlAssistantBundle::message)

          text(description).resizableColumn().align(AlignX.FILL)
          retryButton =
            button(UrlAssistantBundle.message("refresh.checks")) { model.refreshChecks() }
              .component
        }
        if (domainsWithNewJson.isNotEmpty()) {
          row {
            text(UrlAssistantBundle.message("fix.all.web.issues.newer.json.section.header"))
              .resizableColumn()
              .align(AlignX.FILL)
            button(UrlAssistantBundle.message("fix.all.web.issues.download.all")) {
              // chooseFile returns null when the dialog is cancelled, so saveAllAsZip runs only
              // when a folder is picked.
              chooseFile(createSingleFolderDescriptor(), project, null)?.let(model::saveAllAsZip)
              UsageTrackerUtils.log(project) {
                it
                  .setEventSource(FIX_WEB_CHECKS_SAVE_JSON_BUTTON)
                  .setEventState(EventState.COMPLETED)
              }
            }
          }
          .bottomGap(BottomGap.SMALL)
          domainsWithNewJson.forEach { domain ->
            row {
              // Wrapping the accordion in its own GridBag panel lets createConstraintsForExpander
              // control how it stretches inside the DSL cell.
              JPanel(GridBagLayout())
                .apply {
                  val accordion =
                    Accordion(
                      this@FixAllWebIssues,
                      UIManager.get("Panel.background") as Color,
                      DslLabel(DslLabelType.LABEL).apply {
                        // Guidance HTML is derived from the domain's web-check summary through a
                        // companion function, so no model instance state is involved.
                        text = FixAllWebIssuesModel.getFixGuidanceAsHtml(domain.webCheckSummary)
                      },
                      JBLabel(domain.displayString, AllIcons.General.Error, SwingConstants.LEFT),
                      false,
                      JPanel(GridBagLayout())
                        .apply {
                          // The diff and download buttons form the extra panel passed to the
                          // accordion for domains that have generated JSON.
                          val diffButton =
                            JButton(AllIcons.Actions.Diff).apply {
                              toolTipText =
                                UrlAssistantBundle.message("fix.all.web.issues.view.diff")
                              addActionListener {
                                // Opens a separate tab comparing or showing the generated JSON
                                // response for this single domain and application id.
                                SingleDomainJsonGeneration.open(
                                  project,
                                  domain.domain,
                                  domain.applicationId,
                                  domain.displayApplicationId,
                                  domain.generatedJsonResponse
                                )
                                UsageTrackerUtils.log(project) {
                                  it
                                    .setEventSource(
                                      FIX_WEB_CHECKS_SINGLE_DOMAIN_DIFF_BUTTON,
                                    )
                                    .setEventState(EventState.OPENED)
                                }
                              }
                            }
                          add(
                            diffButton,
                            GridBagConstraints().apply {
                              // gridx 1 and 2 place the diff button to the left of the download
                              // button in the same row.
                              gridx = 1
                            },
                          )

                          val downloadButton =
                            JButton(AllIcons.Actions.Download).apply {
                              toolTipText =
                                UrlAssistantBundle.message("download.json")
                              addActionListener {
                                chooseFile(createSingleFolderDescriptor(), project, null)?.let {
                                  // The explicit this@FixAllWebIssues qualifier is required
                                  // because inside JButton.apply a bare model resolves to the
                                  // button's own ButtonModel.
                                  this@FixAllWebIssues.model.saveOneAsJson(domain, it)
                                }
                              }
                            }
                          add(
                            downloadButton,
                            GridBagConstraints().apply {
                              gridx = 2
                            },
                          )
                        }
                    )

                  add(accordion, UiUtils.createConstraintsForExpander())
                }
                .let { cell(it).resizableColumn().align(AlignX.FILL) }
            }
            .bottomGap(BottomGap.SMALL)
          }
        }
        // Manual-fix domains use the shorter Accordion call, with only guidance and a label, so
        // they offer no diff or download actions.
        if (domainsNeedingManualFixing.isNotEmpty()) {
          row {
              text(UrlAssistantBundle.message("fix.all.web.issues.manual.fix.section.header"))
                .resizableColumn()
                .align(AlignX.FILL)
            }
            .topGap(TopGap.MEDIUM)
            .bottomGap(BottomGap.SMALL)
          domainsNeedingManualFixing.forEach { domain ->
            row {
                JPanel(GridBagLayout())
                  .apply {
                    add(
                      Accordion(
                        this@FixAllWebIssues,
                        UIManager.get("Panel.background") as Color,
                        DslLabel(DslLabelType.LABEL).apply {
                          text = FixAllWebIssuesModel.getFixGuidanceAsHtml(domain.webCheckSummary)
                        },
                        JBLabel(domain.displayString, AllIcons.General.Error, SwingConstants.LEFT),
                      ),
                      UiUtils.createConstraintsForExpander(),
                    )
                  }
                  .let { cell(it).resizableColumn().align(AlignX.FILL) }
              }
              .bottomGap(BottomGap.SMALL)
          }
        }
      }
    }
    // Pads the DSL panel by 10 on every side inside the BorderLayout.
    dialogPanel.border = empty(10)
    add(dialogPanel)

    /* First tab first focused component */
    isFocusCycleRoot = true
    // Making the panel a focus-cycle root keeps Tab traversal inside this tab, under the IDE's
    // traversal policy.
    focusTraversalPolicy = IdeFocusTraversalPolicy()
    // Deferred with invokeLater so focus is requested after the rebuilt components have been added
    // and laid out.
    ApplicationManager.getApplication().invokeLater { retryButton.requestFocusInWindow() }
  }

  /**
   * Only records the disposed state.
   */
  override fun dispose() {
    isDisposed = true
  }

  override fun isDisposed() = isDisposed
  override fun selectNotify() {}
  override fun asPanel() = this

  companion object {
    /**
     * Opens the tab titled with the same header string used for the group, constructing a new
     * panel with the supplied disposable when one is created.
     */
    fun open(project: Project) {
      UrlAssistantVirtualFile.openOrCreate(
        project,
        UrlAssistantBundle.message("fix.all.web.issues.tab.header")
      ) { FixAllWebIssues(project, it) }
    }
  }
}
