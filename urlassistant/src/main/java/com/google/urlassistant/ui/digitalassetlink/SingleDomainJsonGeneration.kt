/*
 * Builds an editor-tab panel for one domain that shows the asset-links JSON the domain serves now
 * beside a generated version in a side-by-side diff, with buttons to save the generated JSON to a
 * chosen folder and to re-run the checks. The companion's open call supplies a factory that builds
 * the panel and its model, both tied to the tab's disposable. Each model change rebuilds the whole
 * content, which replaces the diff panel and disposes the parent of the previous one. Usage events
 * are logged when the panel opens and when the save button is pressed.
 */
package com.google.urlassistant.ui.digitalassetlink

import com.android.annotations.concurrency.UiThread
import com.google.urlassistant.editor.UrlAssistantVirtualFile
import com.google.urlassistant.editor.UrlAssistantWindowBase
import com.google.urlassistant.proto.GenerateAssetLinksDomainResponse
import com.google.urlassistant.ui.UiUtils
import com.google.urlassistant.ui.UiUtils.groupWithoutVerticalInsets
import com.google.urlassistant.ui.models.digitalassetlink.SingleDomainJsonGenerationModel
import com.google.urlassistant.util.UrlAssistantBundle
import com.google.urlassistant.util.UsageTrackerUtils
import com.google.wireless.android.sdk.stats.AppLinksAssistantEvent.EventSource
import com.google.wireless.android.sdk.stats.AppLinksAssistantEvent.EventState
import com.intellij.diff.DiffContentFactory
import com.intellij.diff.DiffManager
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.diff.tools.util.DiffNotifications
import com.intellij.diff.tools.util.SimpleDiffPanel
import com.intellij.diff.tools.util.base.DiffPanelBase
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ex.IdeFocusTraversalPolicy
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.dsl.builder.panel
import com.intellij.uiDesigner.core.Spacer
import com.intellij.util.ui.JBUI
import java.awt.Component
import java.awt.Container
import java.awt.GridBagLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import kotlin.collections.ArrayDeque
import org.jetbrains.kotlin.fir.builder.toMutableOrEmptyForImmutable

/**
 * Registered under the parent disposable, so closing the tab disposes this panel and, through
 * Disposer, every diff-panel parent registered under it; dispose itself only sets a flag.
 */
@UiThread
class SingleDomainJsonGeneration(
  private val project: Project,
  parentDisposable: Disposable,
  private val model: SingleDomainJsonGenerationModel,
) : JPanel(GridBagLayout()), UrlAssistantWindowBase {

  /**
   * Emptied and refilled on every rebuild, then added to this panel again; Swing detaches a
   * component from its old parent when it is added, so it is never present twice.
   */
  private val contentPanel = JPanel(GridBagLayout())
  private var isDisposed = false
    private set
  /** Parent of the diff panel shown now; disposed when the UI is rebuilt. */
  private var diffPanelParent: Disposable? = null

  init {
    Disposer.register(parentDisposable, this)
    // Each model notification rebuilds everything; the direct call that follows builds the first
    // view.
    model.addListener(this) { updateUi() }
    updateUi()
    UsageTrackerUtils.log(project) {
      it.setEventSource(EventSource.FIX_ONE_DOMAIN_PAGE).setEventState(EventState.OPENED)
    }
  }

  override fun selectNotify() {}

  val domain: String
    get() = model.domain

  private fun updateUi() {
    instantiateUi()
    revalidate()
    repaint()
  }

  private fun instantiateUi() {
    contentPanel.removeAll()

    // Assigned inside the panel builder below and read only in the deferred focus request, after
    // the builder has run.
    lateinit var firstButton: JButton

    val headerComponent =
      panel {
        groupWithoutVerticalInsets(
          UrlAssistantBundle.message("single.domain.json.generation.title"),
        ) {
          row {
            text(
              UrlAssistantBundle.message(
                "single.domain.json.generation.description",
                domain,
              )
            )
          }
        }
        groupWithoutVerticalInsets {
          row {
            cell(Spacer()).resizableColumn()
            firstButton = button(UrlAssistantBundle.message("download.json")) {
              // chooseFile returns null when the dialog is cancelled, so the save is skipped, but
              // the event below is logged either way.
              FileChooser.chooseFile(
                  FileChooserDescriptorFactory.createSingleFolderDescriptor(),
                  project,
                  null,
                )
                ?.let { model.saveAsJson(it) }
              UsageTrackerUtils.log(project) {
                it.setEventSource(EventSource.FIX_ONE_DOMAIN_WEB_CHECKS_SAVE_JSON_BUTTON)
                  .setEventState(EventState.COMPLETED)
              }
            }.component
            button(UrlAssistantBundle.message("refresh.checks")) {
              model.refreshChecks()
            }
          }
        }
        separator()
      }

    contentPanel.add(headerComponent, UiUtils.createConstraintsForRow())

    // With no comparison available yet, both sides get empty text and the diff shows two blank
    // panes.
    val currentDiff = DiffContentFactory.getInstance().create(model.dalComparison?.dalFromDomain ?: "")
    val fixedDiff = DiffContentFactory.getInstance().create(model.dalComparison?.generatedDal ?: "")
    val diffRequest =
      SimpleDiffRequest(
          UrlAssistantBundle.message("dal.generate.file"),
          listOf(currentDiff, fixedDiff),
          listOf(
            UrlAssistantBundle.message("dal.current.manifest"),
            UrlAssistantBundle.message("dal.fixed.manifest"),
          ),
        )
    // The previous parent must be disposed before a new panel is built, or every rebuild would
    // leave an old diff panel alive until the tab closes.
    diffPanelParent?.let { Disposer.dispose(it) }
    val diffPanel = DiffManager.getInstance().createRequestPanel(
      project, Disposable {}.also { Disposer.register(this, it); diffPanelParent = it }, null)
    diffPanel.setRequest(diffRequest)

    // Error messages are shown as persistent notifications on the diff panel found inside the
    // component; when there is no comparison, the list is empty and no notification is shown.
    getDiffPanelBase(diffPanel.component)?.let { it.setPersistentNotifications(
      model.dalComparison?.errorMessages?.map { error ->
        DiffNotifications.createNotification(error)
      }.toMutableOrEmptyForImmutable())
    }

    contentPanel.add(JBScrollPane(diffPanel.component), UiUtils.createConstraintsForExpander(1))

    add(contentPanel, UiUtils.createConstraintsForExpander().apply { insets = JBUI.insets(10) })

    // Make this panel the root for focus traversal.
    isFocusCycleRoot = true
    focusTraversalPolicy = IdeFocusTraversalPolicy()

    // Deferred so the focus request runs after this rebuild has finished.
    ApplicationManager.getApplication().invokeLater {
      firstButton.requestFocusInWindow()
    }
  }

  override fun dispose() {
    isDisposed = true
  }

  override fun isDisposed() = isDisposed

  override fun asPanel(): JComponent = this

  companion object {
    /**
     * The factory's disposable argument is shared by the panel and its model, so both live exactly
     * as long as the tab.
     */
    fun open(
      project: Project,
      domain: String,
      applicationId: String,
      displayApplicationId: Boolean = false,
      domainResponse: GenerateAssetLinksDomainResponse? = null,
    ) {
      // open existing tab or create new one
      UrlAssistantVirtualFile.openOrCreate(
        project,
        UrlAssistantBundle.message("single.domain.json.generation.tab.header", domain),
      ) {
        SingleDomainJsonGeneration(
          project,
          it,
          SingleDomainJsonGenerationModel(
            project,
            it,
            domain,
            applicationId,
            displayApplicationId,
            domainResponse,
          ),
        )
      }
    }

    /**
     * Breadth-first search for the first SimpleDiffPanel below the given component. Only
     * containers are queued, and the root is a JComponent, so the cast always holds. For example,
     * if the root holds a toolbar and a wrapper that contains the diff panel, the toolbar and the
     * wrapper are queued first, then the wrapper's children are checked. Returns null if no such
     * panel exists.
     */
    private fun getDiffPanelBase(component: JComponent): DiffPanelBase? {
      val toVisit = ArrayDeque<Component>()
      toVisit.add(component)

      while (toVisit.isNotEmpty()) {
        val current = toVisit.removeFirst() as Container
        for (child in current.components) {
          if (child is SimpleDiffPanel) {
            return child
          }
          if (child is Container) {
            toVisit.add(child)
          }
        }
      }
      return null
    }
  }
}
