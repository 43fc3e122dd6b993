/*
 * Drives the URL assistant UI end to end. OpenUrlAssistantAction opens the assistant in an editor
 * tab, and the tests then find Swing components in the side panel to check the overview table, the
 * detail view, fixes to the sample manifest, sorting and project-sync states. Every component
 * access runs through onEdt, and asynchronous updates are polled with waitFor. The private getters
 * query the panel again on each access, so they see the current view after navigation. The
 * companion registers the editor provider once, when the class loads, before any test opens the
 * assistant.
 */
package com.google.urlassistant.ui

import com.android.tools.idea.assistant.AssistSidePanel
import com.android.tools.idea.projectsystem.ProjectSystemSyncManager.SyncResult
import com.android.tools.idea.projectsystem.ProjectSystemSyncUtil
import com.google.urlassistant.SampleProject
import com.google.urlassistant.actions.OpenTestAppLinkPanelAction
import com.google.urlassistant.editor.OpenUrlAssistantAction
import com.google.urlassistant.editor.UrlAssistantFileEditorProvider
import com.google.urlassistant.editor.UrlAssistantVirtualFile
import com.google.urlassistant.onEdt
import com.google.urlassistant.ui.models.AppLinkOverviewTableModel
import com.google.urlassistant.ui.tables.AppLinkOverview
import com.google.urlassistant.ui.tables.AppLinkOverviewTable
import com.google.urlassistant.ui.tables.ToggleColumnAction
import com.google.urlassistant.util.UrlAssistantBundle.message
import com.google.urlassistant.waitFor
import com.google.urlassistant.withProperty
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.ex.FileEditorProviderManager
import com.intellij.openapi.ui.StandInUi
import com.intellij.openapi.util.Disposer
import java.awt.Component
import java.awt.Container
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import java.nio.file.Files
import javax.swing.JButton
import javax.swing.JComponent
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AssistantPanelTest {
  private val sample = SampleProject()
  /**
   * The event's data context answers only the project key and returns null for any other key.
   */
  private val event = AnActionEvent(DataContext { if (it == CommonDataKeys.PROJECT.name) sample.project else null })
  /**
   * Set by open(); every helper that touches panel needs open() to have run first.
   */
  private lateinit var panel: UrlAssistantSidePanel
  private val table get() = panel.find<AppLinkOverviewTable>()
  /**
   * linkInfos follows the current sort order, which sortsByClickedHeader and clickRow rely on.
   */
  private val rows get() = (table.model as AppLinkOverviewTableModel).linkInfos
  private val hosts get() = onEdt { rows.map { it.singleLinkDataTagConfig.rawHost } }
  private fun issues(host: String) = onEdt { rows.single { it.singleLinkDataTagConfig.rawHost == host }.appCheckSummary.totalFailedIntentFilterChecks }
  private fun button(text: String) = panel.find<JButton> { it.text == text }
  private fun manifest() = Files.readString(sample.manifest)
  /**
   * Counts occurrences by splitting: text that appears twice splits the manifest into three
   * pieces, giving 3 - 1 = 2.
   */
  private fun count(text: String) = manifest().split(text).size - 1

  /**
   * single() fails if more than one assistant file is open; the found panel is stored, and the
   * call waits until all three links are listed.
   */
  private fun open(): UrlAssistantSidePanel = onEdt {
    perform(OpenUrlAssistantAction())
    val editors = FileEditorManager.getInstance(sample.project)
    val file = editors.openFiles.single { it is UrlAssistantVirtualFile }
    editors.getEditors(file).first().component.find<UrlAssistantSidePanel>()
  }.also { panel = it; waitFor { rows.size == 3 } }

  private fun perform(action: AnAction) = onEdt { action.actionPerformed(event) }

  /**
   * Sends one MOUSE_CLICKED event with no modifiers at the given point of the component.
   */
  private fun click(c: JComponent, x: Int, y: Int) = onEdt { c.dispatchEvent(MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, 0, x, y, 1, false)) }

  private fun clickRow(host: String) = onEdt {
    // The row index comes from the host list in its current sort order, and the cell in the last
    // column is the click target.
    val cell = table.getCellRect(hosts.indexOf(host), table.columnCount - 1, true)
    click(table, cell.centerX.toInt(), cell.centerY.toInt())
  }

  private fun clickHeader(name: String) = onEdt {
    // The column is looked up by header name, so the name must belong to a visible column, or
    // getColumnIndex throws.
    val rect = table.tableHeader.getHeaderRect(table.columnModel.getColumnIndex(name))
    click(table.tableHeader, rect.centerX.toInt(), rect.centerY.toInt())
  }

  private fun headers() = onEdt { (0 until table.columnCount).map { table.getColumnName(it) } }

  /**
   * Wraps each test so the sample project is closed even if the test throws; JUnit creates a new
   * instance, and so a new sample, for each test.
   */
  private fun <T> use(block: () -> T) = sample.use { block() }

  @Test
  fun opensOverviewWithLinksOnce() = use {
    open()
    // The overview is the panel's only child.
    assertTrue(onEdt { panel.components.single() is AppLinkOverview })
    assertEquals(listOf("deals.example.com", "shop.example.com", "cart"), hosts)
    // Opening a second time must not add another tab.
    perform(OpenUrlAssistantAction())
    assertEquals(1, onEdt { FileEditorManager.getInstance(sample.project).openFiles.size })
  }

  @Test
  fun showsAndHidesColumns() = use {
    open()
    val options = onEdt { (table.model as AppLinkOverviewTableModel).selectableColumnOptions }
    val scheme = message("overview.column.scheme")
    val activity = message("overview.column.activity.name")
    val sameDomain = message("overview.column.links.with.same.domain")
    // Shows options 6 and 3 and hides option 0; the headers below show that option 0 is the scheme
    // column.
    onEdt {
      ToggleColumnAction(options[6]).setSelected(event, true)
      ToggleColumnAction(options[3]).setSelected(event, true)
      ToggleColumnAction(options[0]).setSelected(event, false)
    }
    val shown = headers()
    // The order is host, path, activity: columns keep a fixed order rather than the order they
    // were switched on, and showing scheme again below puts it first.
    assertEquals(listOf(message("overview.column.host"), message("overview.column.path"), activity), shown.take(3))
    assertEquals(sameDomain, shown[4])
    assertFalse(scheme in shown)
    onEdt { ToggleColumnAction(options[0]).setSelected(event, true) }
    assertEquals(listOf(scheme, message("overview.column.host")), headers().take(2))
    // Hiding every option hides the whole table, and showing any one option brings it back.
    onEdt { options.forEach { ToggleColumnAction(it).setSelected(event, false) } }
    assertFalse(onEdt { table.isVisible })
    onEdt { ToggleColumnAction(options[1]).setSelected(event, true) }
    assertTrue(onEdt { table.isVisible })
  }

  @Test
  fun rerunsChecks() = use {
    open()
    // Edits the manifest on disk; the refresh button must read it again for the /sale row to
    // appear.
    Files.writeString(sample.manifest, manifest().replace("/offers", "/sale"))
    onEdt { button(message("refresh.checks")).doClick() }
    waitFor { rows.any { it.singleLinkDataTagConfig.rawPath == "/sale" } }
  }

  @Test
  fun fixesAllManifestIssues() = use {
    open()
    val fixAll = button(message("overview.fixall.manifest"))
    // Polls until the button is enabled before clicking, because a click on a disabled button does
    // nothing.
    waitFor { fixAll.isEnabled }
    onEdt { fixAll.doClick() }
    // After the fix the button disables itself, and no row has failed intent-filter checks.
    waitFor { !fixAll.isEnabled && rows.all { it.appCheckSummary.totalFailedIntentFilterChecks == 0 } }
    // The manifest then holds 2 autoVerify attributes and 3 BROWSABLE categories, the same counts
    // as fixing the deals row alone in fixesOneLinkFromDetail.
    assertEquals(listOf(2, 3), listOf(count("autoVerify=\"true\""), count("category.BROWSABLE")))
  }

  @Test
  fun opensDetailAndGoesBack() = use {
    val overview = open().components.single()
    clickRow("deals.example.com")
    // Clicking a row replaces the overview with an AppLinkDetail.
    val detail = onEdt { panel.components.single() as AppLinkDetail }
    onEdt { button(message("overview.back")).doClick() }
    // Back restores the same overview instance and disposes the detail, while the overview stays
    // alive.
    assertSame(overview, onEdt { panel.components.single() })
    assertTrue(Disposer.isDisposed(detail))
    assertFalse(Disposer.isDisposed(overview as AppLinkOverview))
  }

  @Test
  fun fixesOneLinkFromDetail() = use {
    open()
    clickRow("cart")
    // The fix button of the custom-scheme cart link is disabled.
    assertFalse(onEdt { button(message("app.link.detail.fix")).isEnabled })
    // Returns to the overview directly, without the back button.
    onEdt { panel.showOverview() }
    clickRow("deals.example.com")
    onEdt { button(message("app.link.detail.fix")).doClick() }
    // After the fix the panel switches back to the overview by itself, and the deals row reaches
    // zero failed checks.
    waitFor { panel.components.single() is AppLinkOverview && issues("deals.example.com") == 0 }
    assertEquals(listOf(2, 3), listOf(count("autoVerify=\"true\""), count("category.BROWSABLE")))
  }

  @Test
  fun testsAppLink() = use {
    open()
    // Records how many messages StandInUi has shown so far, so shown() sees only those from this
    // test.
    val before = StandInUi.shown.size
    fun shown() = StandInUi.shown.drop(before).joinToString()
    // The input has spaces around it, yet it still resolves to the product link's activity.
    withProperty("stubs.messages.input", " https://shop.example.com/product/42 ") {
      onEdt { button(message("overview.test.applink")).doClick() }
      waitFor { ".ProductActivity" in shown() }
    }
    // The deals link must not be reported for a product URL.
    assertFalse("deals" in shown())
    withProperty("stubs.messages.input", "foo") {
      perform(OpenTestAppLinkPanelAction())
      // Input that matches no link produces the no-match message, which names that input.
      waitFor { message("test.app.link.no.match", "foo") in shown() }
    }
  }

  @Test
  fun opensCreateTutorialAndGoesBack() = use {
    val overview = open().components.single()
    onEdt { button(message("overview.create.applink")).doClick() }
    // The create button swaps in a different child panel, one that contains an AssistSidePanel.
    waitFor { panel.components.single() !== overview }
    assertNotNull(panel.find<AssistSidePanel>())
    onEdt { button(message("overview.back")).doClick() }
    // Back restores the original overview instance.
    assertSame(overview, onEdt { panel.components.single() })
  }

  @Test
  fun sortsByClickedHeader() = use {
    open()
    // The first click sorts hosts in ascending order, and the second click sorts them in
    // descending order.
    clickHeader(message("overview.column.host"))
    waitFor { hosts == listOf("cart", "deals.example.com", "shop.example.com") }
    clickHeader(message("overview.column.host"))
    waitFor { hosts == listOf("shop.example.com", "deals.example.com", "cart") }
    // An ascending sort by failure count puts the deals row, the only one with failures, last.
    clickHeader(message("overview.column.app.check.failures"))
    waitFor { hosts.last() == "deals.example.com" }
    // Selects a cell in the failures column and sends Enter to the header's key listeners, which
    // reverses that column's sort.
    onEdt {
      table.changeSelection(0, table.columnModel.getColumnIndex(message("overview.column.app.check.failures")), false, false)
      val header = table.tableHeader
      header.keyListeners.forEach { it.keyReleased(KeyEvent(header, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_ENTER, '\n')) }
    }
    waitFor { hosts.first() == "deals.example.com" }
  }

  @Test
  fun waitsForSync() = use {
    open()
    val create = button(message("overview.create.applink"))
    val fixAll = button(message("overview.fixall.manifest"))
    // Search text "cart" leaves only the custom-scheme row, and fix-all is disabled for it.
    onEdt { panel.find<com.intellij.ui.components.JBTextField>().text = "cart" }
    waitFor { rows.size == 1 && !fixAll.isEnabled }
    fun sync(result: SyncResult) =
      onEdt { sample.project.messageBus.syncPublisher(ProjectSystemSyncUtil.PROJECT_SYSTEM_SYNC_TOPIC).syncEnded(result) }
    // A failed sync disables create and switches both tooltips to the waiting-for-sync messages.
    sync(SyncResult.FAILURE)
    waitFor { !create.isEnabled && fixAll.toolTipText == message("overview.autofix.links.tooltip.waiting.project.sync") }
    assertEquals(message("overview.create.waiting.project.sync"), onEdt { create.toolTipText })
    // A successful sync enables create again and changes the fix-all tooltip.
    sync(SyncResult.SUCCESS)
    waitFor { create.isEnabled && fixAll.toolTipText == message("overview.modal.fixed.all.content") }
  }

  companion object {
    /**
     * Runs once when the class loads, before any test opens the assistant editor.
     */
    init {
      FileEditorProviderManager.getInstance().registerProvider(UrlAssistantFileEditorProvider())
    }
  }
}

/**
 * Flattens the component tree depth-first, listing each container before its children.
 */
private fun Component.all(): Sequence<Component> =
  sequenceOf(this) + ((this as? Container)?.components?.asSequence()?.flatMap { it.all() } ?: emptySequence())

/**
 * Searches on the EDT and returns the first component of type T that passes test; first() throws
 * if nothing matches.
 */
private inline fun <reified T> Component.find(crossinline test: (T) -> Boolean = { true }): T =
  onEdt { all().filterIsInstance<T>().first { test(it) } }
