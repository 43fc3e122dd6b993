/*
 * Builds the App Links overview page: a stack of controls above a table of the project's links,
 * all fed by one AppLinkOverviewModel. Buttons and labels are kept in step with project sync
 * results, the Play dynamic filters store, DAL consent and the model's load and web-fix
 * notifications. All of these notifications are subscribed with this panel as the disposable.
 * Updates that reach Swing are sent to the UI thread, and those via
 * updateFixAllManifestIssuesButton or updateCreateAppLinkButton are skipped once the panel is
 * disposed. Search text flows from the box into model.searchText, and rerunning checks asks the
 * model for a new link update.
 */
package com.google.urlassistant.ui.tables

import com.android.annotations.concurrency.UiThread
import com.android.tools.idea.assistant.AssistSidePanel
import com.android.tools.idea.concurrency.AndroidCoroutineScope
import com.android.tools.idea.concurrency.AndroidDispatchers
import com.android.tools.idea.concurrency.createCoroutineScope
import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.projectsystem.ProjectSystemSyncManager
import com.android.tools.idea.projectsystem.ProjectSystemSyncUtil
import com.google.urlassistant.SyncService
import com.google.urlassistant.actions.OpenTestAppLinkPanelAction
import com.google.urlassistant.playdynamicfilters.PlayDynamicFiltersStatusStore
import com.google.urlassistant.ui.UiUtils
import com.google.urlassistant.ui.UrlAssistantSidePanel
import com.google.urlassistant.ui.digitalassetlink.FixAllWebIssues
import com.google.urlassistant.ui.models.AppLinkOverviewModel
import com.google.urlassistant.ui.tables.AppLinkOverviewTable
import com.google.urlassistant.ui.tables.BaseTableScrollPane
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
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.Alarm
import com.intellij.util.ui.AsyncProcessIcon
import com.intellij.util.ui.JBUI
import icons.StudioIcons
import java.awt.Color
import java.awt.Dimension
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.event.ComponentEvent
import java.awt.event.ComponentListener
import java.awt.event.FocusEvent
import java.awt.event.FocusListener
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.JTable
import javax.swing.ListSelectionModel
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.VisibleForTesting

/**
 * The model defaults to one registered with the side panel, so it outlives this page only as long
 * as the side panel does.
 */
@UiThread
class AppLinkOverview(
  private val project: Project,
  private val sidePanelParent: UrlAssistantSidePanel,
  private val model: AppLinkOverviewModel = AppLinkOverviewModel(project, sidePanelParent)
) : JPanel(GridBagLayout()), Disposable {
  /**
   * Keeps the default top margin for top and bottom and sets 6 on each side. It re-evaluates its
   * state after every project sync, through a message-bus connection that is closed when this
   * overview is disposed.
   */
  private val fixAllManifestIssuesButton = JButton(UrlAssistantBundle.message("overview.fixall.manifest")).apply {
    margin = JBUI.insets(margin?.top ?: 0, 6)
    project.messageBus.connect(this@AppLinkOverview).subscribe(
      ProjectSystemSyncUtil.PROJECT_SYSTEM_SYNC_TOPIC,
      ProjectSystemSyncManager.SyncResultListener { updateFixAllManifestIssuesButton() },
    )
  }

  private val searchBox = JBTextField().apply {
    emptyText.text = UrlAssistantBundle.message("overview.search.emptyText")
  }

  /**
   * Starts with the model's current label text and is refreshed after each completed load; the
   * label class announces changes to screen readers.
   */
  private val lastLinkCheckRuntimeLabel = UiUtils.AccessibilityDynamicUpdatesLabel(model.lastLinkCheckRuntimeLabel)

  /**
   * Alarm bound to this panel and disposed with it; it is used only to send the search text again
   * after focus leaves the box.
   */
  @VisibleForTesting
  internal val searchTimer = Alarm(this, this)

  /**
   * Looked up on each access rather than cached.
   */
  private val syncService: SyncService
    get() = SyncService.getInstance(project)

  private val playDynamicFiltersStatusStore: PlayDynamicFiltersStatusStore
    get() = PlayDynamicFiltersStatusStore.getInstance(project)

  /**
   * Makes the search usage event be logged once per overview instance, not once per keystroke.
   */
  private var hasReportedSearch = false

  /**
   * Holds the buttons at the top and the search bar.
   */
  private val buttonsAndSearchPanel = JPanel(GridBagLayout())

  /**
   * Controls shown above the links table.
   */
  private val topPanel = JPanel(GridBagLayout())
    .apply {
      // Each row added to topPanel takes the current value and increments it. The banner keeps
      // row 0 whenever it is shown, so it stays at the top.
      var rowNumber = 0
      // Row 0 is reserved here, before any other row is numbered, so the banner can be added or
      // removed later without moving the rows below it.
      val playDynamicFiltersBannerRow = rowNumber++
      val playDynamicFiltersInfo = PlayDynamicFiltersInfoPanel()

      // Shows the Play dynamic filters banner unless it was dismissed or no app id uses the filters.
      fun updatePlayDynamicFiltersBanner() {
        // Both conditions must hold: the user has not dismissed the banner, and at least one app
        // id uses the filters. If either changes, the banner is removed.
        if (!playDynamicFiltersStatusStore.hasDismissedNotification &&
          playDynamicFiltersStatusStore.isAnyAppIdUsingPlayDynamicFilters
        ) {
          // Adding a component that is already a child moves it rather than duplicating it, so
          // calling this again while shown leaves one banner.
          add(
            playDynamicFiltersInfo,
            UiUtils.createConstraintsForExpander(playDynamicFiltersBannerRow).apply {
              insets = JBUI.insetsBottom(5)
            },
          )
        } else {
          remove(playDynamicFiltersInfo)
        }
        revalidate()
        repaint()
      }

      // Store changes are applied on the UI thread through a coroutine scope tied to this
      // overview, so the work stops with it.
      playDynamicFiltersStatusStore.addListener(
        this@AppLinkOverview
      ) {
        this@AppLinkOverview.createCoroutineScope().launch {
          withContext(AndroidDispatchers.uiThread) {
            updatePlayDynamicFiltersBanner()
          }
        }
      }

      updatePlayDynamicFiltersBanner()

      // The StudioBot hint row exists only while this flag is on and, when present, takes the next
      // row number.
      if (StudioFlags.GEMINI_ADD_LOGIC_FOR_A_NEW_LINK.get()) {
        val geminiAvailableTooltipPanel = JPanel(GridBagLayout())
        val geminiAvailableTooltip =
          JBLabel(UrlAssistantBundle.message("overview.gemini.available.tooltip")).apply {
            icon = StudioIcons.StudioBot.LOGO_MONOCHROME
          }
        val constraints = UiUtils.createConstraintsForRow()
        constraints.insets = UiUtils.TEXT_BOX_INSETS
        geminiAvailableTooltipPanel.add(geminiAvailableTooltip, constraints)

        add(geminiAvailableTooltipPanel, UiUtils.createConstraintsForRow(rowNumber++))
      }

      // Runs later on the UI thread and does nothing after dispose. A failed sync, for example,
      // disables the button and sets the waiting-for-sync tooltip, while a successful one enables
      // it with an empty tooltip.
      fun updateCreateAppLinkButton(createAppLinkButton: JButton, syncSuccess: Boolean) {
        ApplicationManager.getApplication().invokeLater {
          if (isDisposed) {
            return@invokeLater
          }
          createAppLinkButton.isEnabled = syncSuccess
          createAppLinkButton.toolTipText =
            if (syncSuccess) "" else UrlAssistantBundle.message("overview.create.waiting.project.sync")
        }
      }

      val createAppLinkButton = JButton(UrlAssistantBundle.message("overview.create.applink"))
      project.messageBus.connect(this@AppLinkOverview).subscribe(
        ProjectSystemSyncUtil.PROJECT_SYSTEM_SYNC_TOPIC,
        ProjectSystemSyncManager.SyncResultListener { result ->
          updateCreateAppLinkButton(createAppLinkButton, result.isSuccessful)
        },
      )
      // Initial state comes from the most recent sync, before any new sync result arrives.
      updateCreateAppLinkButton(createAppLinkButton, syncService.isMostRecentSyncSuccessful)
      createAppLinkButton.addActionListener {
        // The event is logged before the page switch is queued.
        UsageTrackerUtils.log(project) { event ->
          event.setEventSource(AppLinksAssistantEvent.EventSource.NEW_LINK_CREATION_SIDE_PANEL)
            .setEventState(AppLinksAssistantEvent.EventState.OPENED)
        }

        // The tutorial page has a Back row at grid row 0 and the assistant bundle filling row 1.
        // setContent swaps it in without disposing the overview, and Back returns to the same
        // instance.
        ApplicationManager.getApplication().invokeLater {
          val creationTutorialPanel =
            JPanel(GridBagLayout()).apply {
              add(
                UiUtils.createBackButtonRow(sidePanelParent),
                UiUtils.createConstraintsForRow(),
              )
              val contents: AssistSidePanel = AssistSidePanel(project)
              contents.showBundle(UrlAssistantBundle.message("url.assistant.open.action.id"))
              add(contents, UiUtils.createConstraintsForExpander(1))
            }

          sidePanelParent.setContent(creationTutorialPanel)
        }
      }
      val createAppLinkButtonConstraints =
        GridBagConstraints().apply {
          weighty = 1.0
          fill = GridBagConstraints.VERTICAL
        }
      buttonsAndSearchPanel.add(createAppLinkButton, createAppLinkButtonConstraints)

      // Opening the test panel is queued on the UI thread instead of running inside the click
      // handler.
      val testAppLinkButton = JButton(UrlAssistantBundle.message("overview.test.applink"))
      testAppLinkButton.addActionListener {
        ApplicationManager.getApplication().invokeLater { OpenTestAppLinkPanelAction().handleAction(project) }
      }
      val testAppLinkButtonWithPadding = JPanel(GridBagLayout()).apply {
        add(testAppLinkButton, UiUtils.createConstraintsForRelatedControls())
      }
      val testAppLinkButtonWithPaddingConstraints =
        GridBagConstraints().apply {
          gridx = 1
          weighty = 1.0
          fill = GridBagConstraints.VERTICAL
        }
      // Wrapped so the Play dynamic filters info icon sits next to the test button, at column 1
      // after the create button.
      buttonsAndSearchPanel.add(
        UiUtils.createPlayDynamicFiltersComponent(this@AppLinkOverview, project, testAppLinkButtonWithPadding),
        testAppLinkButtonWithPaddingConstraints,
      )

      val rerunChecksButton = JButton().apply {
        icon = AllIcons.Actions.Refresh
        toolTipText = UrlAssistantBundle.message("overview.refresh.tooltip")
        addActionListener { rerunChecks() }
      }

      buttonsAndSearchPanel.add(
        rerunChecksButton,
        UiUtils.createConstraintsForRelatedControls(gridx = 2)
      )

      // Every insert, removal or attribute change pushes the full text to the model at once; there
      // is no delay on typing.
      searchBox.document.addDocumentListener(object : DocumentListener {
        override fun insertUpdate(e: DocumentEvent?) {
          updateModelSearchText()
        }

        override fun removeUpdate(e: DocumentEvent?) {
          updateModelSearchText()
        }

        override fun changedUpdate(e: DocumentEvent?) {
          updateModelSearchText()
        }
      })

      // Pressing Enter sends the same text again.
      searchBox.addActionListener { updateModelSearchText() }

      // On a permanent focus loss, pending requests are dropped and one update is queued 5 ms
      // later. Temporary losses, such as to a popup, do nothing.
      searchBox.addFocusListener(object : FocusListener {
        override fun focusGained(e: FocusEvent?) {
        }

        override fun focusLost(e: FocusEvent?) {
          if (!e!!.isTemporary) {
            // Drop any currently-queued notifications and reset the timer to notify reasonably soon.
            searchTimer.cancelAllRequests()
            searchTimer.addRequest({ updateModelSearchText() }, 5)
          }
        }
      })

      // The search box is column 3 of the button row and takes all spare width. Its preferred
      // width is also set on resize in init.
      buttonsAndSearchPanel.add(
        searchBox,
        UiUtils.createConstraintsForExpander(0, 3))
      add(buttonsAndSearchPanel, UiUtils.createConstraintsForRow(rowNumber++))

      // The description spans three grid columns, with the text insets around it.
      add(
        UiUtils.MultilineText(model.descriptionText),
        UiUtils.createConstraintsForRow(rowNumber++).apply {
          gridwidth = 3
          insets = UiUtils.TEXT_BOX_INSETS
        },
      )

      // The consent row is visible until consent is given and then hides itself through the
      // store's listener.
      add(
        UiUtils.createDalApisConsentRow(this@AppLinkOverview, project),
        UiUtils.createConstraintsForRow(rowNumber++),
      )

      // The time label and a link-styled button that reruns checks; the empty panel at column 2
      // takes the spare width so both stay at the left.
      val linkCheckTimeRow = JPanel(GridBagLayout()).apply {
        add(
          lastLinkCheckRuntimeLabel,
          GridBagConstraints().apply {
            insets = JBUI.insetsRight(5)
          },
        )

        val checkLinksButton =
          UiUtils.giveLinkStyles(JButton(model.runChecksNowLabel), this@AppLinkOverview)
        add(
          checkLinksButton,
          GridBagConstraints().apply {
            gridx = 1
          },
        )

        checkLinksButton.addActionListener { rerunChecks() }

        add(JPanel(), UiUtils.createConstraintsForRow(gridx = 2))
      }
      val linkRowConstraints =
        UiUtils.createConstraintsForRow(rowNumber++).apply {
          insets = UiUtils.TEXT_BOX_INSETS
        }
      add(linkCheckTimeRow, linkRowConstraints)

      // The third row holds manifest fix (column 0), web fix (column 1), filter dropdown (column
      // 2) and column chooser (column 3).
      val thirdRowPanel = JPanel(GridBagLayout())

      // The button is disabled with a running tooltip before the model's fix starts. Afterwards
      // the usual three-way state check runs again, since the fix may have left no failing
      // filters.
      fixAllManifestIssuesButton.addActionListener {
        fixAllManifestIssuesButton.isEnabled = false
        fixAllManifestIssuesButton.toolTipText =
          UrlAssistantBundle.message("overview.autofix.links.tooltip.running")

        AndroidCoroutineScope(sidePanelParent).launch {
          model.fixAllManifestIssues()
          updateFixAllManifestIssuesButton()
        }
      }

      val fixAllManifestIssuesConstraints = GridBagConstraints().apply {
        weightx = 0.5
        weighty = 1.0
        fill = GridBagConstraints.VERTICAL
        anchor = GridBagConstraints.WEST
      }
      thirdRowPanel.add(fixAllManifestIssuesButton, fixAllManifestIssuesConstraints)

      // Syncs the web fix button's state with the model and adds it to the row once it becomes visible.
      fun updateFixAllJsonIssuesButton(fixAllJsonIssuesButton: JButton, thirdRowPanel: JPanel) {
        // An empty tooltip from the model means the fix can run. A non-empty one disables the
        // button and shows the text as the reason.
        val tooltip = model.fixAllWebIssuesTooltip
        fixAllJsonIssuesButton.isEnabled = tooltip.isEmpty()
        fixAllJsonIssuesButton.toolTipText = tooltip
        // The button is added to the row only when it has no place there yet and the model reports
        // it visible, so repeated notifications do not add it twice.
        if (fixAllJsonIssuesButton.parent != thirdRowPanel && model.isFixAllWebIssuesButtonVisible) {
          val fixAllJsonIssuesConstraints = GridBagConstraints().apply {
            gridx = 1
            weightx = 0.5
            insets = JBUI.insets(0, 3)
          }
          thirdRowPanel.add(fixAllJsonIssuesButton, fixAllJsonIssuesConstraints)
          thirdRowPanel.revalidate()
          thirdRowPanel.repaint()
        }
      }

      val fixAllJsonIssuesButton = JButton(UrlAssistantBundle.message("overview.webfix"))
      updateFixAllJsonIssuesButton(
        fixAllJsonIssuesButton = fixAllJsonIssuesButton,
        thirdRowPanel = thirdRowPanel,
      )
      // Every state notification from the model re-syncs the button, until this overview is
      // disposed.
      model.addFixAllWebIssuesButtonStateListener(this@AppLinkOverview) {
        updateFixAllJsonIssuesButton(
          fixAllJsonIssuesButton = fixAllJsonIssuesButton,
          thirdRowPanel = thirdRowPanel,
        )
      }

      fixAllJsonIssuesButton.addActionListener {
        FixAllWebIssues.open(project)
      }
      if (model.isFixAllWebIssuesButtonVisible) {
        val fixAllJsonIssuesConstraints = GridBagConstraints().apply {
          gridx = 1
          weightx = 0.5
          insets = JBUI.insets(0, 3)
        }
        thirdRowPanel.add(fixAllJsonIssuesButton, fixAllJsonIssuesConstraints)
      }

      // Options are shown by their toString text.
      val filterDropdown = ComboBox(model.filterOptions).apply {
        renderer = UiUtils.createListCellRendererWithCustomString { it.toString() }
      }

      val filterDropdownConstraints = UiUtils.createConstraintsForExpander(gridx = 2).apply {
        insets = JBUI.insets(0, 3)
      }
      thirdRowPanel.add(filterDropdown, filterDropdownConstraints)

      val tableColumnSelectionButton = JButton().apply {
        icon = StudioIcons.Common.CONFIGURE_COLUMNS
        toolTipText =
          UrlAssistantBundle.message("overview.column.select.description")
      }
      // The popup is rebuilt on each click from the table model's current column options, one
      // toggle action per column, so newly added columns appear too.
      tableColumnSelectionButton.addActionListener {
        val popupFactory = JBPopupFactory.getInstance()

        val options = model.tableModel.selectableColumnOptions
        val actionGroup =
          DefaultActionGroup(options.map { columnOption -> ToggleColumnAction(columnOption) })
        val dataContext =
          DataManager.getInstance().getDataContext(tableColumnSelectionButton)
        // Columns that are currently selected are preselected in the popup by the condition passed
        // here.
        val popup =
          popupFactory.createActionGroupPopup(
            null,
            actionGroup,
            dataContext,
            JBPopupFactory.ActionSelectionAid.MNEMONICS,
            false,
            null,
            -1,
            { action -> (action as ToggleColumnAction).columnOption.selected },
            "ToolwindowPopup",
          )
        popup.showUnderneathOf(tableColumnSelectionButton)
      }

      // Anchored east with half the spare width, so the chooser stays at the right edge.
      val tableColumnSelectionConstraints = GridBagConstraints().apply {
        gridx = 3
        weightx = 0.5
        weighty = 1.0
        fill = GridBagConstraints.VERTICAL
        anchor = GridBagConstraints.EAST
      }
      thirdRowPanel.add(tableColumnSelectionButton, tableColumnSelectionConstraints)

      add(thirdRowPanel, UiUtils.createConstraintsForRow(rowNumber++))
    }

  private var topScrollPane = JBScrollPane(topPanel)

  /**
   * The table shares the model and its table model, and navigates through the side panel.
   */
  private val table =
    AppLinkOverviewTable(project, model, model.tableModel, sidePanelParent, this)

  /**
   * Read by the queued UI-thread callbacks so they do nothing after dispose.
   */
  private var isDisposed = false

  init {
    // Registered with the side panel, so the overview is disposed along with the panel's other
    // children.
    Disposer.register(sidePanelParent, this)

    // The top panel is grid row 1; the table's scroll pane below uses row 7.
    add(topPanel, UiUtils.createConstraintsForRow(1, 0))

    // Resize the search box along with this panel.
    addComponentListener(
      object : ComponentListener {
        // The search width is a third of this panel's width but at least the box's minimum, capped
        // at half the parent's width. For example, with a panel 900 wide, a minimum of 120 and a
        // parent 1000 wide, the result is max(300, 120) = 300 and min(300, 500) = 300.
        override fun componentResized(e: ComponentEvent?) {
          // Try to resize the search box to a size sensible for the given panel size.
          val parentComponent = parent
          val searchPreferredSize = searchBox.preferredSize
          val searchMinimumSize = searchBox.minimumSize
          var searchWidth: Double =
            Math.max(width / 3.0, searchMinimumSize.width.toDouble())
          if (parentComponent != null) {
            searchWidth = minOf(searchWidth, parentComponent.width * 0.5)
          }
          searchBox.setSize(searchWidth.toInt(), searchPreferredSize.height)
          searchBox.setMinimumSize(Dimension(searchMinimumSize.width, searchPreferredSize.height))
          searchBox.setPreferredSize(Dimension(searchWidth.toInt(), searchPreferredSize.height))
        }

        override fun componentMoved(e: ComponentEvent?) {}

        override fun componentShown(e: ComponentEvent?) {}

        override fun componentHidden(e: ComponentEvent?) {}
      },
    )

    // Only allow the table to be single-row selectable.
    table.autoResizeMode = JTable.AUTO_RESIZE_ALL_COLUMNS
    // No row sorter is installed, so rows keep the order the model gives them.
    table.rowSorter = null
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION)
    // The scroll pane shows a loading text with a spinner until the first load completes. It shows
    // a separate message when every column is deselected.
    val scrollPane =
      BaseTableScrollPane(
        table,
        model,
        UrlAssistantBundle.message("overview.loading"),
        AsyncProcessIcon.Big("appLinksLoading"),
        UrlAssistantBundle.message("overview.table.all.columns.deselected"),
      )

    // Expand the table to fill any additional vertical space.
    add(
      scrollPane,
      UiUtils.createConstraintsForExpander(7).apply { insets = JBUI.insets(0, 3) },
    )

    // After each load the time label and manifest fix button are refreshed and the loader is
    // hidden, all on the UI thread.
    model.addLoadingCompletionListener(this@AppLinkOverview) {
      AndroidCoroutineScope(this@AppLinkOverview).launch {
        withContext(AndroidDispatchers.uiThread) {
          lastLinkCheckRuntimeLabel.text = model.lastLinkCheckRuntimeLabel
          updateFixAllManifestIssuesButton()
          scrollPane.setLoaderVisibility(false)
          scrollPane.revalidate()
          scrollPane.repaint()
        }
      }
    }

    // Label and button are set once now, so the page is correct before the first load completes.
    lastLinkCheckRuntimeLabel.text = model.lastLinkCheckRuntimeLabel

    updateFixAllManifestIssuesButton()
  }

  /**
   * Sets the flag that queued callbacks check and drops all child components.
   */
  override fun dispose() {
    isDisposed = true
    removeAll()
  }

  /**
   * Each call passes the full current text; only the first call logs the search usage event.
   */
  private fun updateModelSearchText() {
    model.searchText = searchBox.text
    if (!hasReportedSearch) {
      UsageTrackerUtils.log(project) { event ->
        event.setEventSource(AppLinksAssistantEvent.EventSource.OVERVIEW_TABLE_SEARCH_BOX)
          .setEventState(AppLinksAssistantEvent.EventState.COMPLETED)
      }
      hasReportedSearch = true
    }
  }

  /**
   * There are three cases, decided on the UI thread and skipped after dispose. If any link has a
   * failed intent-filter check, the button is enabled. Otherwise, if the last sync succeeded, it
   * is disabled with an all-fixed tooltip. If not, it is disabled while waiting for sync.
   */
  private fun updateFixAllManifestIssuesButton() {
    ApplicationManager.getApplication().invokeLater {
      if (isDisposed) {
        return@invokeLater
      }

      // A count above zero on any single link is enough to enable the button.
      if (model.links.any { it.appCheckSummary.totalFailedIntentFilterChecks > 0 }) {
        fixAllManifestIssuesButton.isEnabled = true
        fixAllManifestIssuesButton.toolTipText = null
      } else if (syncService.isMostRecentSyncSuccessful) {
        fixAllManifestIssuesButton.isEnabled = false
        fixAllManifestIssuesButton.toolTipText =
          UrlAssistantBundle.message("overview.modal.fixed.all.content")
      } else {
        fixAllManifestIssuesButton.isEnabled = false
        fixAllManifestIssuesButton.toolTipText =
          UrlAssistantBundle.message("overview.autofix.links.tooltip.waiting.project.sync")
      }
    }
  }

  /**
   * Both the refresh icon and the link-styled button next to the time label call this.
   */
  private fun rerunChecks() {
    model.launchLinkUpdate(true, true, true)
  }

  /**
   * Banner explaining that Play dynamic filters are in use, with a close button that records the
   * dismissal in the store.
   */
  @VisibleForTesting
  inner class PlayDynamicFiltersInfoPanel : JPanel(GridBagLayout()) {
    init {
      add(
        panel {
          row {
            icon(AllIcons.General.BalloonInformation)

            // The message text takes the spare width of the row.
            text(
              UrlAssistantBundle.message(
                "play.dynamic.filters.info.text",
                "https://accounts.google.com/ServiceLogin?service=androiddeveloper&passive=true&continue=https%3A%2F%2Fplay.google.com%2Fconsole%2Fdeveloper%2F%3Futm_source%3Dandroidstudioapplinksassistant",
              )
            )
              .resizableColumn()
              .align(AlignX.FILL)

            // The close button is stripped to its icon and sized like a label showing the same
            // icon, so it takes no button padding.
            cell(
              UiUtils.removeButtonStyles(
                JButton(AllIcons.General.Close),
                this@AppLinkOverview,
              ).apply {
                toolTipText = UrlAssistantBundle.message("play.dynamic.filters.dismiss.banner")

                val reference = JBLabel(AllIcons.General.Close)
                this.preferredSize = reference.preferredSize
                this.minimumSize = reference.minimumSize
                this.maximumSize = reference.maximumSize

                // The dismissal is recorded in the store, where the banner's visibility check
                // reads it through hasDismissedNotification.
                addActionListener {
                  PlayDynamicFiltersStatusStore.getInstance(project).dismissNotification()
                }
              }
            )
          }
          this@PlayDynamicFiltersInfoPanel.isOpaque = false
        }.apply { isOpaque = false },
        UiUtils.createConstraintsForExpander(),
      )
    }

    /**
     * Always reports opaque, so Swing paints the background returned below behind the transparent
     * inner panel.
     */
    override fun isOpaque(): Boolean = true

    /**
     * A named theme color, with light and dark fallbacks when the theme does not define it.
     */
    override fun getBackground(): Color =
      JBColor.namedColor(
        "UrlAssistant.Banner.infoBackground",
        0xEAF0FB,
        0x25324D,
      )
  }
}
