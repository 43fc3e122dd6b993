/*
 * Builds the link assistant's overview panel: a top area with actions, a search box, status rows
 * and an optional banner, above a paged table of links backed by AppLinkOverviewModel. User input
 * flows into the model: search text after a 300 ms pause, rerun requests and fix-all requests. The
 * model calls back through listeners for load completion, column selection and web-fix button
 * state, and the panel turns these into UI changes on the UI thread. Project sync events and the
 * dynamic-filters status store also drive button and banner state. The panel is a disposable child
 * of the side panel, and a disposed flag stops queued updates from touching removed components.
 */
package com.google.urlassistant.ui

import com.android.annotations.concurrency.UiThread
import com.android.tools.idea.assistant.AssistSidePanel
import com.android.tools.idea.concurrency.AndroidCoroutineScope
import com.android.tools.idea.concurrency.AndroidDispatchers
import com.android.tools.idea.concurrency.createCoroutineScope
import com.android.tools.idea.projectsystem.ProjectSystemSyncManager.SyncResultListener
import com.android.tools.idea.projectsystem.ProjectSystemSyncUtil.PROJECT_SYSTEM_SYNC_TOPIC
import com.google.urlassistant.SyncService
import com.google.urlassistant.actions.OpenTestAppLinkPanelAction
import com.google.urlassistant.playdynamicfilters.PlayDynamicFiltersStatusStore
import com.google.urlassistant.ui.UiUtils.AccessibilityDynamicUpdatesLabel
import com.google.urlassistant.ui.UiUtils.MultilineText
import com.google.urlassistant.ui.UiUtils.TEXT_BOX_INSETS
import com.google.urlassistant.ui.UiUtils.createBackButtonRow
import com.google.urlassistant.ui.UiUtils.createConstraintsForExpander
import com.google.urlassistant.ui.UiUtils.createConstraintsForRelatedControls
import com.google.urlassistant.ui.UiUtils.createConstraintsForRow
import com.google.urlassistant.ui.UiUtils.createDalApisConsentRow
import com.google.urlassistant.ui.UiUtils.createListCellRendererWithCustomString
import com.google.urlassistant.ui.UiUtils.createPlayDynamicFiltersComponent
import com.google.urlassistant.ui.UiUtils.giveLinkStyles
import com.google.urlassistant.ui.UiUtils.removeButtonStyles
import com.google.urlassistant.ui.digitalassetlink.FixAllWebIssues
import com.google.urlassistant.ui.models.AppLinkOverviewModel
import com.google.urlassistant.ui.tables.ToggleColumnAction
import com.google.urlassistant.util.UrlAssistantBundle
import com.google.urlassistant.util.UsageTrackerUtils
import com.google.wireless.android.sdk.stats.AppLinksAssistantEvent
import com.intellij.icons.AllIcons
import com.intellij.ide.DataManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.Disposer
import com.intellij.ui.DocumentAdapter
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBPanelWithEmptyText
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.util.preferredWidth
import com.intellij.util.Alarm
import com.intellij.util.ui.AsyncProcessIcon
import com.intellij.util.ui.JBUI
import icons.StudioIcons
import java.awt.Color
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.FocusEvent
import java.awt.event.FocusListener
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.JTable
import javax.swing.ListSelectionModel
import javax.swing.ScrollPaneConstants
import javax.swing.event.DocumentEvent
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.VisibleForTesting

/** Overview for App Links Assistant. */
@UiThread
class AppLinkOverview(
  private val project: Project,
  private val sidePanelParent: UrlAssistantSidePanel,
  private val model: AppLinkOverviewModel = AppLinkOverviewModel(project, sidePanelParent),
) : JPanel(GridBagLayout()), Disposable {
  /**
   * Padding of 5 above and below the loading indicator when it is placed under the table.
   */
  private val verticalInsets = JBUI.insets(5, 0)

  /**
   * A var because the resize listener builds a fresh scroll pane each time topPanel has to move
   * into one.
   */
  private var topScrollPane: JBScrollPane
  /**
   * At any moment topPanel sits either directly in this panel or inside topScrollPane; the resize
   * listener moves it between the two.
   */
  private val topPanel: JPanel
  private val table: AppLinkOverviewTable
  /**
   * Whether this is showing is read from its parent (see isLoaderVisible), so it is never added to
   * any panel other than panelForTableAndLoader.
   */
  private val loadingIconWithText: JPanel
  /**
   * The enabled state is recomputed on every project sync result, after every page load and after
   * every fix run; it is enabled only when some link has failed intent-filter checks.
   */
  private val fixAllManifestIssuesButton: JButton =
    JButton(UrlAssistantBundle.message("overview.fixall.manifest")).apply {
      // Keeps the existing top margin, or 0 when there is none, and applies it to top and bottom
      // with 6 on the left and right.
      margin = JBUI.insets(margin?.top ?: 0, 6)

      // The connection is tied to this overview's disposal, so the sync subscription ends when the
      // overview is disposed.
      project.messageBus.connect(this@AppLinkOverview).subscribe(
        PROJECT_SYSTEM_SYNC_TOPIC,
        SyncResultListener { updateFixAllManifestIssuesButton() }
      )
    }
  private val searchBox = JBTextField().apply {
    emptyText.text = UrlAssistantBundle.message("overview.search.emptyText")
  }

  /**
   * Its text is set again from the model after each load completes.
   */
  private val lastLinkCheckRuntimeLabel =
    AccessibilityDynamicUpdatesLabel(model.lastLinkCheckRuntimeLabel)

  /**
   * Looked up on every access rather than stored in a field.
   */
  private val syncService: SyncService
    get() = SyncService.getInstance(project)

  private val playDynamicFiltersStatusStore: PlayDynamicFiltersStatusStore
    get() = PlayDynamicFiltersStatusStore.getInstance(project)

  /**
   * Debounce timer for the search box; both its component and its parent disposable are this
   * panel, so pending requests are tied to the panel's lifetime.
   */
  @VisibleForTesting
  internal val searchTimer = Alarm(this, this)
  /**
   * Set after the first search in a focus session is logged and cleared when the box regains
   * focus, so each focus session logs at most one search event.
   */
  private var hasReportedSearch: Boolean = false

  /**
   * Its preferred width decides whether topPanel must be moved into a scroll pane on resize.
   */
  private val buttonsAndSearchPanel = JPanel(GridBagLayout())

  /**
   * Shows the banner only when it has not been dismissed and some app id uses the filters;
   * otherwise removes it. Repeated calls do not duplicate it, because Swing detaches a child
   * before adding it again.
   */
  private fun updatePlayDynamicFiltersBanner(
    playDynamicFiltersPanel: JPanel,
    playDynamicFiltersInfo: PlayDynamicFiltersInfoPanel,
  ) {
    val shouldShowBanner = !playDynamicFiltersStatusStore.hasDismissedNotification &&
      playDynamicFiltersStatusStore.isAnyAppIdUsingPlayDynamicFilters
    if (shouldShowBanner) {
      playDynamicFiltersPanel.add(playDynamicFiltersInfo,
                                  createConstraintsForExpander().apply {
                                    insets = JBUI.insetsBottom(5)
                                  })
    }
    else {
      playDynamicFiltersPanel.remove(playDynamicFiltersInfo)
    }
    // Trigger a repaint.
    playDynamicFiltersPanel.revalidate()
    // Without revalidate and repaint, adding or removing the banner would not change the visible
    // layout.
    playDynamicFiltersPanel.repaint()
  }

  /**
   * Deferred with invokeLater so sync listeners and coroutines on other threads can call it; the
   * disposed check skips the work after teardown. Example: one link with 2 failed intent-filter
   * checks gives an enabled button with no tooltip. With no failures, the tooltip reads "fixed
   * all" after a successful sync, or "waiting for sync" otherwise.
   */
  private fun updateFixAllManifestIssuesButton() {
    ApplicationManager.getApplication().invokeLater {
      if (isDisposed) return@invokeLater
      val canFixIntentFilterIssues = model.links.any { it.appCheckSummary.totalFailedIntentFilterChecks > 0 }

      if (canFixIntentFilterIssues) {
        fixAllManifestIssuesButton.isEnabled = true
        fixAllManifestIssuesButton.toolTipText = null
      }
      else {
        if (syncService.isMostRecentSyncSuccessful) {
          fixAllManifestIssuesButton.isEnabled = false
          fixAllManifestIssuesButton.toolTipText = UrlAssistantBundle.message("overview.modal.fixed.all.content")
        }
        else {
          fixAllManifestIssuesButton.isEnabled = false
          fixAllManifestIssuesButton.toolTipText =
            UrlAssistantBundle.message("overview.autofix.links.tooltip.waiting.project.sync")
        }
      }
    }
  }

  /**
   * Set only by dispose; every deferred UI update checks it before touching components.
   */
  private var isDisposed = false

  init {
    // TopPanel initialization.

    // topPanel is the panel at the top of the assistant. It is moved into topScrollPane when it is
    // wider than the overview.
    topPanel = JPanel(GridBagLayout()).apply {
      // A single banner instance, added to or removed from this panel by
      // updatePlayDynamicFiltersBanner.
      val playDynamicFiltersInfo = PlayDynamicFiltersInfoPanel()

      // The store listener may fire off the UI thread, so the banner update is moved onto it in a
      // coroutine scope created from this overview.
      playDynamicFiltersStatusStore.addListener(this@AppLinkOverview) {
        this@AppLinkOverview.createCoroutineScope().launch {
          withContext(AndroidDispatchers.uiThread) {
            updatePlayDynamicFiltersBanner(this@apply, playDynamicFiltersInfo)
          }
        }
      }

      // Sets the banner's initial state before any store change arrives.
      updatePlayDynamicFiltersBanner(this, playDynamicFiltersInfo)

      // Row 1 of topPanel. The banner, when shown, is added at default constraints rather than a
      // numbered row.
      add(// "Create app link", "Test app link" and "Rerun checks" buttons and the search box.
        buttonsAndSearchPanel.apply {
          val createAppLinkButton = JButton(UrlAssistantBundle.message("overview.create.applink"))
          val testAppLinkButton = JButton(UrlAssistantBundle.message("overview.test.applink"))
          val rerunChecksButton = JButton()

          // Each sync result enables or disables the create button according to that sync's
          // success.
          project.messageBus.connect(this@AppLinkOverview).subscribe(
            PROJECT_SYSTEM_SYNC_TOPIC,
            SyncResultListener { result -> updateCreateAppLinkButton(createAppLinkButton, result.isSuccessful) }
          )
          // Initial state comes from the most recent sync, since no sync event may arrive for a
          // while.
          updateCreateAppLinkButton(createAppLinkButton, syncService.isMostRecentSyncSuccessful)
          // Logs the opening, then replaces the side panel content with a back button row above an
          // assistant panel that shows the bundle named by the configured action id.
          createAppLinkButton.addActionListener {
            UsageTrackerUtils.log(project) { event ->
              event.setEventSource(AppLinksAssistantEvent.EventSource.NEW_LINK_CREATION_SIDE_PANEL)
                .setEventState(AppLinksAssistantEvent.EventState.OPENED)
            }
            ApplicationManager.getApplication().invokeLater {
              sidePanelParent.setContent(
                JPanel(GridBagLayout()).apply {
                  add(
                    createBackButtonRow(sidePanelParent),
                    createConstraintsForRow()
                  )

                  val panel = AssistSidePanel(project)
                  val actionId = UrlAssistantBundle.message("url.assistant.open.action.id")
                  panel.showBundle(actionId)
                  add(panel, createConstraintsForExpander(1))
                }
              )
            }
          }
          // Column 0, stretched vertically so it matches the height of the other controls in the
          // row.
          add(
            createAppLinkButton,
            GridBagConstraints().apply {
              weighty = 1.0
              fill = GridBagConstraints.VERTICAL
            }
          )

          testAppLinkButton.addActionListener {
            // The test panel is opened in a later event rather than inside the click handler.
            ApplicationManager.getApplication().invokeLater { OpenTestAppLinkPanelAction().handleAction(project) }
          }
          val testAppLinkButtonWithPadding = JPanel(GridBagLayout()).apply {
            add(testAppLinkButton, createConstraintsForRelatedControls())
          }
          // Wraps the padded test button with the dynamic-filters component, which is tied to this
          // overview's lifetime.
          val testAppLinkPlayDynamicFiltersPanel = createPlayDynamicFiltersComponent(
            this@AppLinkOverview,
            project,
            testAppLinkButtonWithPadding
          )
          add(
            testAppLinkPlayDynamicFiltersPanel,
            GridBagConstraints().apply {
              gridx = 1
              weighty = 1.0
              fill = GridBagConstraints.VERTICAL
            }
          )

          rerunChecksButton.icon = AllIcons.Actions.Refresh
          rerunChecksButton.toolTipText = UrlAssistantBundle.message("overview.refresh.tooltip")
          // Runs the same action as the "run checks now" link further down.
          rerunChecksButton.addActionListener { rerunChecks() }
          add(rerunChecksButton, createConstraintsForRelatedControls(gridx = 2))

          searchBox.document.addDocumentListener(
            object : DocumentAdapter() {
              override fun textChanged(e: DocumentEvent) {
                // Debounce: every edit cancels the pending update and schedules a new one 300 ms
                // later. Typing "abc" quickly therefore updates the model once, with "abc".
                // Pressing Enter applies the text at once.
                searchTimer.cancelAllRequests()
                searchTimer.addRequest({ updateModelSearchText() }, 300)
              }
            })
          searchBox.addActionListener { updateModelSearchText() }
          searchBox.addFocusListener(
            object : FocusListener {
              override fun focusGained(e: FocusEvent) {
                // A new focus session may log one more search event.
                hasReportedSearch = false
              }

              override fun focusLost(e: FocusEvent) {}
            }
          )
          // Column 3, the only expanding column in this row, so the search box takes any spare
          // width.
          add(searchBox, createConstraintsForExpander(0, 3))
        },
        createConstraintsForRow(1)
      )

      // Description of the UI.
      add(
        MultilineText(model.descriptionText),
        createConstraintsForRow(2).apply {
          // Spans three grid columns.
          gridwidth = 3
          insets = TEXT_BOX_INSETS
        }
      )

      // Add UI containing Terms of Service to utilizing Digital Asset Links APIs.
      add(
        createDalApisConsentRow(this@AppLinkOverview, project),
        createConstraintsForRow(3)
      )

      // Time of the last link check and a link to rerun the checks.
      add(
        JPanel(GridBagLayout()).apply {
          // 5 px to the right of the label separates it from the link.
          add(lastLinkCheckRuntimeLabel, GridBagConstraints().apply { insets = JBUI.insetsRight(5) })
          val rerunChecksLink = giveLinkStyles(JButton(model.runChecksNowLabel), this@AppLinkOverview)
          add(rerunChecksLink, GridBagConstraints().apply { gridx = 1 })
          rerunChecksLink.addActionListener { rerunChecks() }
          // This filler takes the remaining width, keeping the label and link on the left.
          add(JPanel(), createConstraintsForRow(gridx = 2)) // Empty space on the far right.
        },
        createConstraintsForRow(5).apply {
          insets = TEXT_BOX_INSETS
        }
      )

      // Fix buttons, filter dropdown and column selection.
      add(
        JPanel(GridBagLayout()).apply fixButtonRow@{
          add(
            fixAllManifestIssuesButton.apply {
              // Disables the button and shows a running tooltip for the duration of the fix;
              // fixAllManifestIssuesCoroutine recomputes the state afterwards. The scope is tied
              // to the side panel, not this overview.
              addActionListener {
                isEnabled = false
                toolTipText = UrlAssistantBundle.message("overview.autofix.links.tooltip.running")

                AndroidCoroutineScope(sidePanelParent).launch { fixAllManifestIssuesCoroutine(this@AppLinkOverview) }
              }
            },
            GridBagConstraints().apply {
              weightx = 0.5
              weighty = 1.0
              fill = GridBagConstraints.VERTICAL
              anchor = GridBagConstraints.WEST
            }
          )

          // Added to the row only while the model says it is visible, either here or later when
          // the model's button-state listener fires.
          val fixAllJsonIssuesButton = JButton(UrlAssistantBundle.message("overview.webfix")).apply {
            // The overview's model, not the button's.
            val model = this@AppLinkOverview.model
            fun updateFixAllJsonIssuesButton() {
              val tooltip = model.fixAllWebIssuesTooltip
              // An empty tooltip means the button is usable; any tooltip text disables it and
              // gives the reason.
              isEnabled = tooltip.isEmpty()
              toolTipText = tooltip

              // Insert button if necessary.
              if (parent != this@fixButtonRow && model.isFixAllWebIssuesButtonVisible) {
                // This only inserts the button; nothing in this function removes it once it has
                // been shown.
                this@fixButtonRow.add(
                  this,
                  GridBagConstraints().apply {
                    gridx = 1
                    weightx = 0.5
                    insets = JBUI.insets(0, 3)
                  }
                )
                this@fixButtonRow.revalidate()
                this@fixButtonRow.repaint()
              }
            }

            // Applies the initial enabled state and tooltip, then keeps them in step with the
            // model's listener, which is tied to this overview.
            updateFixAllJsonIssuesButton()
            model.addFixAllWebIssuesButtonStateListener(this@AppLinkOverview) { updateFixAllJsonIssuesButton() }

            addActionListener { FixAllWebIssues.open(project) }
          }
          if (model.isFixAllWebIssuesButtonVisible) {
            add(
              fixAllJsonIssuesButton,
              GridBagConstraints().apply {
                gridx = 1
                weightx = 0.5
                insets = JBUI.insets(0, 3)
              }
            )
          }
          add(
            ComboBox(model.filterOptions).apply {
              // Shows the current value of a FilterOption, and empty text for any other item.
              renderer = createListCellRendererWithCustomString { if (it is FilterOption) it.currentValue.string else "" }
            },
            createConstraintsForExpander(gridx = 2).apply {
              insets = JBUI.insets(0, 3)
            }
          )
          add(
            JButton().apply {
              val model = this@AppLinkOverview.model
              icon = StudioIcons.Common.CONFIGURE_COLUMNS
              toolTipText = UrlAssistantBundle.message("overview.column.select.description")
              addActionListener {
                // Pops up one toggle action per column option under the button. The preselect
                // condition marks the columns that are currently selected.
                JBPopupFactory.getInstance()
                  .createActionGroupPopup(
                    null,
                    DefaultActionGroup(model.tableModel.columnOptions.map { ToggleColumnAction(it) }),
                    DataManager.getInstance().getDataContext(this),
                    JBPopupFactory.ActionSelectionAid.MNEMONICS,
                    false,
                    null,
                    -1,
                    { (it as ToggleColumnAction).columnOption.selected },
                    "ToolwindowPopup"
                  )
                  .showUnderneathOf(this)
              }
            },
            GridBagConstraints().apply {
              // Column 3, pinned to the right edge of the row.
              gridx = 3
              weightx = 0.5
              weighty = 1.0
              fill = GridBagConstraints.VERTICAL
              anchor = GridBagConstraints.EAST
            }
          )
        },
        createConstraintsForRow(6)
      )
    }

    // Building the scroll pane makes topPanel its view, so adding topPanel to this panel below
    // moves it out again. Nothing adds this pane until a resize makes one necessary.
    topScrollPane = JBScrollPane(topPanel)

    // Table initialization.
    // table is the main UI of the assistant, listing the app links.
    table = AppLinkOverviewTable(project, model, model.tableModel, sidePanelParent, this)

    // Table Loading Panel initialization.

    loadingIconWithText = JPanel(GridBagLayout()).apply {
      add(AsyncProcessIcon.Big("appLinksLoading"))
      add(
        JBLabel(UrlAssistantBundle.message("overview.loading")),
        GridBagConstraints().apply {
          gridy = 1
        }
      )
    }

    // Makes this overview a disposable child of the side panel, so dispose runs when the side
    // panel is disposed.
    Disposer.register(sidePanelParent, this)
    add(topPanel, createConstraintsForRow())
    addComponentListener(
      object : ComponentAdapter() {
        override fun componentResized(e: ComponentEvent) {
          // Only the buttons row is measured. Example: if it prefers 600 px and the overview
          // shrinks to 500, topPanel moves into a new scroll pane; at 650 it moves back. The
          // parent checks make repeated resize events in the same state do nothing.
          val topPanelWidth = buttonsAndSearchPanel.preferredWidth
          if (topPanelWidth > e.component.width) {
            if (topPanel.parent == this@AppLinkOverview) {
              this@AppLinkOverview.remove(topPanel)
              topScrollPane = JBScrollPane(topPanel)
              this@AppLinkOverview.add(topScrollPane, createConstraintsForExpander())
            }
          } else {
            if (topScrollPane.parent == this@AppLinkOverview) {
              this@AppLinkOverview.remove(topScrollPane)
              this@AppLinkOverview.add(topPanel, createConstraintsForRow())
            }
          }
        }
      }
    )

    // Main table UI

    table.autoResizeMode = JTable.AUTO_RESIZE_ALL_COLUMNS
    // With no row sorter, rows appear in the order the model gives them.
    table.rowSorter = null
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION)

    // Holds the table, the loading indicator while a page loads, and the message shown when no
    // columns are selected.
    val panelForTableAndLoader = JPanel(GridBagLayout()).apply {
      add(table, createConstraintsForExpander())
    }
    val noColumnsSelectedPanel = JBPanelWithEmptyText().withEmptyText(
      UrlAssistantBundle.message("overview.table.all.columns.deselected")
    )

    model.tableModel.addColumnSelectionListener {
      // When every column is deselected, the table is hidden and a message is shown in its place;
      // selecting any column restores the table.
      if (model.tableModel.columnOptions.none { it.selected }) {
        table.isVisible = false
        panelForTableAndLoader.add(noColumnsSelectedPanel, createConstraintsForExpander())
      } else {
        table.isVisible = true
        panelForTableAndLoader.remove(noColumnsSelectedPanel)
      }
    }

    val tableScrollPane = JBScrollPane(panelForTableAndLoader).apply {
      setOverlappingScrollBar(true)
      horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
    }
    // Loads the next page once the view passes 70% of the scrollable range. Example: maximum 1000
    // and visibleAmount 400 give a range of 600; a value of 420 gives 0.7 and triggers a load. The
    // range > 0 check skips content that fits in view. The loader's presence guards against a
    // second request until loading completes.
    tableScrollPane.verticalScrollBar.addAdjustmentListener {
      val maximumReachedPercentage = (tableScrollPane.verticalScrollBar.value.toFloat()
                                      / (tableScrollPane.verticalScrollBar.maximum - tableScrollPane.verticalScrollBar.visibleAmount))
      if ((tableScrollPane.verticalScrollBar.maximum - tableScrollPane.verticalScrollBar.visibleAmount) > 0 &&
          maximumReachedPercentage >= 0.7f && model.hasNextPage && !isLoaderVisible(panelForTableAndLoader)) {
        setLoaderVisibility(panelForTableAndLoader, true)
        model.loadNextPage()
      }
    }
    // The table is not the viewport's view, so its header is set as the scroll pane's column
    // header by hand.
    tableScrollPane.setColumnHeaderView(table.tableHeader)
    add(
      tableScrollPane,
      createConstraintsForExpander(7).apply {
        insets = JBUI.insets(0, 3)
      }
    )
    // Each completed load runs the UI refresh in a coroutine scope tied to this overview.
    model.addLoadingCompletionListener {
      AndroidCoroutineScope(this@AppLinkOverview).launch {
        loadingCompletionCoroutine(this@AppLinkOverview, panelForTableAndLoader)
      }
    }

    // Set all values.
    lastLinkCheckRuntimeLabel.setText(model.lastLinkCheckRuntimeLabel)
    // Sets the initial fix button state; it is updated again after every load.
    updateFixAllManifestIssuesButton()
  }

  /**
   * Flags the panel first so any queued invokeLater or coroutine updates skip their work, then
   * drops all child components.
   */
  override fun dispose() {
    isDisposed = true
    removeAll()
  }

  /**
   * Pushes the search text into the model and logs a usage event only for the first search in each
   * focus session.
   */
  private fun updateModelSearchText() {
    val text = searchBox.text
    model.searchText = text

    if (!hasReportedSearch) {
      UsageTrackerUtils.log(project) { event ->
        event.setEventSource(AppLinksAssistantEvent.EventSource.OVERVIEW_TABLE_SEARCH_BOX)
          .setEventState(AppLinksAssistantEvent.EventState.COMPLETED)
      }
      hasReportedSearch = true
    }
  }

  private fun rerunChecks() {
    // Both rerun triggers, the refresh button and the "run checks now" link, go through this call.
    model.launchLinkUpdate(true, true, true)
  }

  private fun updateCreateAppLinkButton(createAppLinkButton: JButton, syncSuccess: Boolean) {
    // Deferred and guarded like the fix button update; a successful sync clears the tooltip, and a
    // failed one explains that the button waits for sync.
    ApplicationManager.getApplication().invokeLater {
      if (isDisposed) return@invokeLater
      createAppLinkButton.isEnabled = syncSuccess
      createAppLinkButton.toolTipText = when (syncSuccess) {
        true -> ""
        false -> UrlAssistantBundle.message("overview.create.waiting.project.sync")
      }
    }
  }

  /** Shows or hides the loading indicator below the table. */
  private fun setLoaderVisibility(panelForTableAndLoader: JPanel, shouldBeVisible: Boolean) {
    // Places the loader in grid row 1, directly under the table, which occupies row 0.
    if (shouldBeVisible)
      panelForTableAndLoader.add(loadingIconWithText, createConstraintsForExpander(1).apply { insets = verticalInsets })
    else panelForTableAndLoader.remove(loadingIconWithText)
  }

  /**
   * The loader counts as visible exactly when its parent is the given panel.
   */
  private fun isLoaderVisible(panelForTableAndLoader: JPanel) = panelForTableAndLoader == loadingIconWithText.parent

  /** Fixes every intent filter, then brings the fix button up to date. */
  private suspend fun fixAllManifestIssuesCoroutine(overview: AppLinkOverview) {
    // The button update defers its work to the UI thread, so it can be called from this
    // coroutine's thread.
    model.fixAllManifestIssues()
    overview.updateFixAllManifestIssuesButton()
  }

  /** After a load: hides the loader and shows the new check time and fix button state. */
  private suspend fun loadingCompletionCoroutine(overview: AppLinkOverview, panelForTableAndLoader: JPanel) {
    // Listener callbacks can arrive on any thread; the work runs on the UI thread and is skipped
    // if the overview has already been disposed.
    withContext(AndroidDispatchers.uiThread) {
      if (overview.isDisposed) return@withContext
      setLoaderVisibility(panelForTableAndLoader, false)
      lastLinkCheckRuntimeLabel.text = model.lastLinkCheckRuntimeLabel
      updateFixAllManifestIssuesButton()
      // Needed because the loader was removed, which changes the panel's layout.
      panelForTableAndLoader.revalidate()
      panelForTableAndLoader.repaint()
    }
  }

  /**
   * An inner class so it can reach the project and the overview as a disposable parent.
   */
  @VisibleForTesting
  internal inner class PlayDynamicFiltersInfoPanel : JPanel(GridBagLayout()) {
    /**
     * Always opaque so the banner background is painted; the inner dialog panel stays transparent
     * over it.
     */
    override fun isOpaque(): Boolean = true
    /**
     * Uses the theme's named banner color when the theme defines one, otherwise the given light
     * and dark fallback values.
     */
    override fun getBackground(): Color = JBColor.namedColor("UrlAssistant.Banner.infoBackground",
                                                                0xEAF0FB, 0x25324D)

    init {
      // The panel associated with this component the does the actual viewing/interacting with internals
      val dialogPanel = panel {
        row {
          icon(AllIcons.General.BalloonInformation)
          text(
            UrlAssistantBundle.message(
              "play.dynamic.filters.info.text",
              "https://accounts.google.com/ServiceLogin?service=androiddeveloper&passive=true&continue=https%3A%2F%2Fplay.google.com%2Fconsole%2Fdeveloper%2F%3Futm_source%3Dandroidstudioapplinksassistant"
            )
          ).resizableColumn().align(AlignX.FILL)
          val closeButton = removeButtonStyles(JButton(AllIcons.General.Close), this@AppLinkOverview).apply {
            toolTipText = UrlAssistantBundle.message("play.dynamic.filters.dismiss.banner")
            // Chop out as much unneeded space as possible.
            val reference = JBLabel(AllIcons.General.Close)
            // Sizes match a plain label with the same icon, so the button is no larger than its
            // icon.
            preferredSize = reference.preferredSize
            minimumSize = reference.minimumSize
            maximumSize = reference.maximumSize
            addActionListener {
              // This only records the dismissal in the store; the banner is hidden when
              // updatePlayDynamicFiltersBanner runs again and reads hasDismissedNotification.
              PlayDynamicFiltersStatusStore.getInstance(project).dismissNotification()
            }
          }
          cell(closeButton)
        }
        isOpaque = false
      }
      // Let the banner background show through the dialog panel.
      dialogPanel.isOpaque = false
      // Fills the whole banner, so the transparent dialog panel spans the painted background.
      add(dialogPanel, createConstraintsForExpander())
    }
  }
}
