/*
 * Runs the assistant's web-association features against a fresh copy of the sample project for
 * each test, covering consent, web checks, asset-links generation and saving, the dynamic filters
 * banner and missing URL counts. Each test wraps SampleProject in use, so the project, the web
 * service and the service URL property are released even when an assertion fails. Swing components
 * are built, searched and clicked through onEdt, and results that arrive asynchronously are
 * awaited by polling with waitFor. WebJobsTest follows user flows through panels and pages, while
 * WebRulesTest checks consent gating, failure statuses, rerun caching and comparison messages.
 */
package com.google.urlassistant

import com.google.urlassistant.datalayer.DataLayerAccessor
import com.google.urlassistant.datalayer.WebServiceClient
import com.google.urlassistant.datalayer.db.AppLinksAssistantSettingsConfigurable
import com.google.urlassistant.datalayer.db.DalApisConsentStore
import com.google.urlassistant.datalayer.db.WebAssociationStore
import com.google.urlassistant.datalayer.feature.listlinks.ListLinksRequest
import com.google.urlassistant.proto.ListUrlsRequest
import com.google.urlassistant.datalayer.model.DomainAndAppId
import com.google.urlassistant.datalayer.model.validation.webchecksummary.webassociationcheck.WebCheckStatus.RPC_FAILURE
import com.google.urlassistant.datalayer.model.validation.webchecksummary.webassociationcheck.WebCheckSummary
import com.google.urlassistant.playdynamicfilters.PlayDynamicFiltersStatusStore
import com.google.urlassistant.proto.AssetLinksCheckName
import com.google.urlassistant.proto.AssetLinksCheckName.EXISTENCE
import com.google.urlassistant.proto.AssetLinksCheckName.FINGERPRINT
import com.google.urlassistant.proto.AssetLinksCheckName.PLAY_SIGNING_KEY
import com.google.urlassistant.proto.AssetLinksCheckResultType.FAILED_DEPENDENTLY
import com.google.urlassistant.proto.AssetLinksCheckResultType.FAILED_INDEPENDENTLY
import com.google.urlassistant.proto.AssetLinksCheckResultType.PASSED
import com.google.urlassistant.proto.GenerateAssetLinksRequest
import com.google.urlassistant.ui.AppLinkDetail
import com.google.urlassistant.ui.UrlAssistantSidePanel
import com.google.urlassistant.ui.digitalassetlink.FixAllWebIssues
import com.google.urlassistant.ui.digitalassetlink.SingleDomainJsonGeneration
import com.google.urlassistant.ui.models.AppLinkOverviewModel
import com.google.urlassistant.ui.models.AppLinkOverviewTableModel
import com.google.urlassistant.ui.models.MissingUrlOverviewModel
import com.google.urlassistant.ui.models.MissingUrlOverviewTableModel.Companion.LINKS_COLUMN_INDEX
import com.google.urlassistant.ui.models.MissingUrlOverviewTableModel.Companion.URL_COLUMN_INDEX
import com.google.urlassistant.ui.models.digitalassetlink.FixAllWebIssuesModel
import com.google.urlassistant.ui.models.digitalassetlink.SingleDomainJsonGenerationModel
import com.google.urlassistant.ui.tables.AppLinkOverview
import com.google.urlassistant.ui.tables.AppLinkOverviewTable
import com.google.urlassistant.util.UrlAssistantBundle.message
import com.intellij.openapi.project.ProjectManager
import com.sun.net.httpserver.HttpServer
import java.awt.Component
import java.awt.Container
import java.awt.GridBagLayout
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipFile
import javax.swing.AbstractButton
import javax.swing.JCheckBox
import javax.swing.JTextArea
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/**
 * The two web domains of the sample project and its application id; web check summaries are keyed
 * by one of these domains paired with APP.
 */
private const val DEALS = "deals.example.com"
private const val SHOP = "shop.example.com"
private const val APP = "com.example.shop"

/**
 * Pre-order walk: the component itself, then each child's subtree in child order; the sequence is
 * lazy, so callers consume it inside onEdt.
 */
private fun Component.all(): Sequence<Component> =
  sequenceOf(this) + ((this as? Container)?.components?.asSequence()?.flatMap { it.all() } ?: emptySequence())

/**
 * Matches on the visible text or the tooltip, so buttons that show only an icon are found too;
 * first throws NoSuchElementException when no button matches.
 */
private fun Component.button(text: String) =
  onEdt { all().filterIsInstance<AbstractButton>().first { it.text == text || it.toolTipText == text } }

/**
 * The asset links file served for domain; writing or deleting it changes what the next web check
 * of that domain sees.
 */
private fun SampleProject.site(domain: String): Path = folder.resolve("sites/$domain/.well-known/assetlinks.json")

/**
 * Everything after the first '=' of the keys file, trimmed, so a line "name = value" gives
 * "value".
 */
private val SampleProject.playKey: String
  get() = Files.readString(folder.resolve("sites/play-signing-keys.txt")).substringAfter('=').trim()

/**
 * Blocks the calling thread until the accessor answers; the tests expect null whenever results are
 * not permitted, as without consent or after deprecation.
 */
private fun SampleProject.summaries(): Map<DomainAndAppId, WebCheckSummary>? =
  runBlocking { DataLayerAccessor.getInstance(project).getAllWebCheckSummariesIfPermitted() }

/**
 * Maps each check that did not pass to its status, so a domain that passes everything gives an
 * empty map.
 */
private fun WebCheckSummary.failures() =
  webAssociationCheckResults.filter { !it.isCheckPassed }.associate { it.checkName to it.checkStatus }

/**
 * User flows through the side panel, the settings page and the web fix pages.
 */
class WebJobsTest {
  /**
   * The web-failures column stays hidden until consent is given, then shows, and DEALS counts one
   * failure while SHOP counts none.
   */
  @Test
  fun webColumnAndDetailAfterConsentInOverviewRow() = SampleProject().use { s ->
    val side = onEdt { UrlAssistantSidePanel(s.project, s.project) }
    val table = onEdt { side.all().filterIsInstance<AppLinkOverviewTable>().first() }
    val rows = table.model as AppLinkOverviewTableModel
    // Three link rows are expected from the sample manifest before anything is asserted.
    waitFor { rows.rowCount == 3 }
    assertFalse(rows.columnOptions[AppLinkOverviewTableModel.WEB_CHECKS_FAILED_MODEL_COLUMN_INDEX].selected)
    val allow = side.button(message("dal.api.consent.accept"))
    onEdt { allow.doClick() }
    // Reads the first row whose raw host is host; the value stays null until that row's web check
    // summary arrives.
    fun webFailures(host: String) = rows.linkInfos.first { it.singleLinkDataTagConfig.rawHost == host }.webCheckSummary
      ?.totalFailedWebAssociationChecks
    // Waits for both the DEALS summary and the consent panel hiding, since the two updates can
    // land in either order.
    waitFor { webFailures(DEALS) != null && !allow.parent.isVisible }
    assertTrue(rows.columnOptions[AppLinkOverviewTableModel.WEB_CHECKS_FAILED_MODEL_COLUMN_INDEX].selected)
    assertEquals(listOf(1, 0), listOf(webFailures(DEALS), webFailures(SHOP)))
    // Opening the DEALS row must add exactly one AppLinkDetail, whose text areas list each check's
    // outcome message.
    onEdt { table.performAction(rows.linkInfos.indexOfFirst { it.singleLinkDataTagConfig.rawHost == DEALS }) }
    val texts = onEdt { side.all().filterIsInstance<AppLinkDetail>().single().all().filterIsInstance<JTextArea>().map { it.text }.toList() }
    assertTrue(message("web.check.fingerprint.failed") in texts && message("web.check.existence.passed") in texts, "$texts")
  }

  /**
   * The checkbox edits only the page until apply writes it to the store, and reset reloads the
   * checkbox from the store.
   */
  @Test
  fun consentInSettingsPage() = SampleProject().use { s ->
    val store = DalApisConsentStore.getInstance(s.project)
    val page = AppLinksAssistantSettingsConfigurable(s.project)
    val box = onEdt { page.createComponent().all().filterIsInstance<JCheckBox>().single() }
    onEdt { box.isSelected = true }
    assertTrue(page.isModified())
    page.apply()
    assertTrue(store.isConsented)
    // Unchecking and then calling reset must bring back the stored consent, so the box ends up
    // checked and unmodified.
    onEdt { box.isSelected = false; page.reset() }
    assertTrue(box.isSelected && !page.isModified())
    onEdt { box.isSelected = false }
    page.apply()
    assertFalse(store.isConsented)
  }

  /**
   * Consent lives with the project folder, so reopening the same folder keeps it and web checks
   * run without asking again.
   */
  @Test
  fun consentLastsAfterReopeningTheFolder() = SampleProject().use { s ->
    s.giveConsent()
    // Closes the project first so that openProject loads the folder afresh rather than reusing the
    // open instance.
    onEdt { ProjectManager.closeProject(s.project) }
    val reopened = ProjectManager.openProject(s.folder)
    try {
      assertTrue(DalApisConsentStore.getInstance(reopened).isConsented)
      val summaries = runBlocking { DataLayerAccessor.getInstance(reopened).getAllWebCheckSummariesIfPermitted() }!!
      assertEquals(1, summaries.getValue(DomainAndAppId(DEALS, APP)).totalFailedWebAssociationChecks)
    } finally {
      // Closes the reopened project even when an assertion fails, so it does not stay open past
      // the test.
      onEdt { ProjectManager.closeProject(reopened) }
    }
  }

  /**
   * Only DEALS needs new JSON; both downloads land in out, and publishing the generated JSON then
   * refreshing leaves nothing to fix.
   */
  @Test
  fun fixAllWebIssuesSavesJsonAndZipAndRefreshes() = SampleProject().use { s ->
    s.giveConsent()
    val out = Files.createTempDirectory("out")
    // The file chooser path property makes every save in this block write into out without a
    // dialog.
    withProperty("stubs.fileChooser.path", out.toString()) {
      val page = onEdt { FixAllWebIssues(s.project, s.project) }
      waitFor { page.model.domainsWithNewJson != null }
      val row = page.model.domainsWithNewJson!!.single()
      assertEquals(DEALS, row.domain)
      // The generated asset links must carry the Play signing key read from the sample's keys
      // file.
      assertTrue(s.playKey in row.generatedJsonResponse.generatedContent)
      assertEquals(emptyList<Any>(), page.model.domainsNeedingManualFixing)
      onEdt { page.button(message("fix.all.web.issues.download.all")).doClick() }
      onEdt { page.button(message("download.json")).doClick() }
      // The saved name swaps the dots of the domain for dashes, so "deals.example.com" becomes
      // "deals-example-com-assetlinks.json".
      val json = out.resolve("deals-example-com-assetlinks.json")
      // Saving runs asynchronously, so the test polls for both files instead of reading them right
      // after the clicks.
      waitFor { Files.exists(json) && Files.exists(out.resolve("digital-asset-links.zip")) }
      assertEquals(row.generatedJsonResponse.generatedContent, Files.readString(json))
      // The archive must hold exactly one entry, named like the single JSON file.
      ZipFile(out.resolve("digital-asset-links.zip").toFile()).use { zip ->
        assertEquals(listOf(json.fileName.toString()), zip.entries().toList().map { it.name })
      }
      // Serves the generated JSON as the domain's file, so the refreshed checks should find
      // nothing left to fix.
      Files.writeString(s.site(DEALS), row.generatedJsonResponse.generatedContent)
      onEdt { page.button(message("refresh.checks")).doClick() }
      waitFor { page.model.domainsWithNewJson!!.isEmpty() && page.model.domainsNeedingManualFixing!!.isEmpty() }
    }
  }

  /**
   * The comparison pairs the JSON served for DEALS with freshly generated JSON and reports no
   * errors, and saving writes the generated text.
   */
  @Test
  fun singleDomainJsonComparisonAndSave() = SampleProject().use { s ->
    s.giveConsent()
    val out = Files.createTempDirectory("out")
    val model = SingleDomainJsonGenerationModel(s.project, s.project, DEALS, APP)
    val page = onEdt { SingleDomainJsonGeneration(s.project, s.project, model) }
    waitFor { model.dalComparison != null }
    val comparison = model.dalComparison!!
    assertEquals(Files.readString(s.site(DEALS)), comparison.dalFromDomain)
    assertTrue(s.playKey in comparison.generatedDal!! && comparison.errorMessages.isEmpty())
    // The property is restored as soon as the click returns, so the target folder must be picked
    // during the click while the file may appear later.
    withProperty("stubs.fileChooser.path", out.toString()) { onEdt { page.button(message("download.json")).doClick() } }
    val json = out.resolve("deals-example-com-assetlinks.json")
    waitFor { Files.exists(json) }
    assertEquals(comparison.generatedDal, Files.readString(json))
  }

  /**
   * Before consent neither the store nor the panel report dynamic filters; with a SHOP file
   * declaring dynamic components, consent brings a banner in the first grid row, and dismissing
   * removes it and is remembered.
   */
  @Test
  fun dynamicFiltersBannerShownWithConsentAndDismissed() = SampleProject().use { s ->
    Files.writeString(
      s.site(SHOP),
      """[{"relation":["delegate_permission/common.handle_all_urls"],
        "relation_extensions":{"delegate_permission/common.handle_all_urls":{"dynamic_app_link_components":[{"/":"/product/*"}]}},
        "target":{"namespace":"android_app","package_name":"$APP","sha256_cert_fingerprints":["${s.playKey}"]}}]""",
    )
    val side = onEdt { UrlAssistantSidePanel(s.project, s.project) }
    fun banner() = side.all().filterIsInstance<AppLinkOverview.PlayDynamicFiltersInfoPanel>().firstOrNull()
    val store = PlayDynamicFiltersStatusStore.getInstance(s.project)
    assertFalse(store.isAnyAppIdUsingPlayDynamicFilters)
    s.giveConsent()
    waitFor { banner() != null }
    // gridy 0 means the banner sits in the top row of its GridBagLayout parent.
    assertEquals(0, onEdt { (banner()!!.parent.layout as GridBagLayout).getConstraints(banner()).gridy })
    onEdt { banner()!!.button(message("play.dynamic.filters.dismiss.banner")).doClick() }
    waitFor { banner() == null }
    assertTrue(store.hasDismissedNotification)
  }

  /**
   * Each of five URLs is counted against the sample links; "/offers" matches one link while
   * "/offers/summer" matches none, so that link's path does not accept longer paths.
   */
  @Test
  fun missingUrlOverviewCountsMatchingLinks() = SampleProject().use { s ->
    s.giveConsent()
    val rows = onEdt { MissingUrlOverviewModel(s.project, s.project) }.tableModel
    waitFor { rows.rowCount == 5 }
    val counts = (0 until 5).associate { rows.getValueAt(it, URL_COLUMN_INDEX) to rows.getValueAt(it, LINKS_COLUMN_INDEX) }
    assertEquals(
      mapOf(
        "https://$DEALS/offers" to 1, "https://$DEALS/offers/summer" to 0,
        "https://$SHOP/product/1" to 1, "https://$SHOP/product/2" to 1, "https://$SHOP/about" to 0,
      ),
      counts,
    )
  }
}

/**
 * Rules behind the web checks: consent gating, failure statuses, deprecation, check grouping,
 * rerun caching and comparison messages.
 */
class WebRulesTest {
  /**
   * With no consent nothing reaches the service and every call returns empty, null or throws; once
   * consent is given, a service that always fails marks both domains RPC_FAILURE.
   */
  @Test
  fun noRequestWithoutConsentAndRpcFailureWhenServiceFails() = SampleProject(webService = false).use { s ->
    val hits = AtomicInteger()
    // Binds to loopback on port 0 so the system picks a free port; every request is counted and
    // answered 500 with no body.
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    server.createContext("/") { hits.incrementAndGet(); it.sendResponseHeaders(500, -1); it.close() }
    server.start()
    try {
      withProperty(WebServiceClient.SERVICE_URL_PROPERTY, "http://${server.address.hostString}:${server.address.port}/api") {
        val model = onEdt { AppLinkOverviewModel(s.project, s.project) }
        waitFor { model.links.size == 3 && model.fixAllWebIssuesTooltip == message("overview.webfix.tooltip.not.consented") }
        val accessor = DataLayerAccessor.getInstance(s.project)
        assertNull(s.summaries())
        assertTrue(runBlocking { accessor.listUrls(ListUrlsRequest.getDefaultInstance(), s.project) }.urlsList.isEmpty())
        val request = GenerateAssetLinksRequest.newBuilder().setPackageName(APP).addDomains(DEALS).build()
        assertThrows<IOException> { runBlocking { accessor.generateAssetLinks(request) } }
        // Zero hits proves the calls above were refused before any request was sent.
        assertEquals(0, hits.get())
        assertTrue(model.domainsToWebCheckFailures.isEmpty() && model.links.all { it.webCheckSummary == null })

        s.giveConsent()
        waitFor { model.domainsToWebCheckFailures == mapOf(DEALS to RPC_FAILURE, SHOP to RPC_FAILURE) }
        assertTrue(model.allDomainsFailed && hits.get() > 0)
      }
      // Runs after the property is restored, which leaves the service URL unset here, and a forced
      // rerun still reports both domains as RPC_FAILURE.
      val unset = runBlocking { DataLayerAccessor.getInstance(s.project).listLinks(ListLinksRequest(forceRerunWebChecks = true), s.project) }
      assertEquals(mapOf(DEALS to RPC_FAILURE, SHOP to RPC_FAILURE), unset.domainsToWebCheckFailureStatus)
    } finally {
      // Stops at once, with no grace period for open exchanges.
      server.stop(0)
    }
  }

  /**
   * An api-deprecated marker among the served sites must make the store report deprecation and
   * refuse results even though consent was given.
   */
  @Test
  fun apiDeprecatedStopsResults() = SampleProject().use { s ->
    Files.createFile(s.folder.resolve("sites/api-deprecated"))
    s.giveConsent()
    val model = onEdt { AppLinkOverviewModel(s.project, s.project) }
    waitFor { model.fixAllWebIssuesTooltip == message("overview.webfix.tooltip.api.deprecated") }
    val store = DalApisConsentStore.getInstance(s.project)
    assertTrue(store.isApiDeprecated() && !store.canGetResults)
    assertTrue(model.domainsToWebCheckFailures.isEmpty() && model.links.all { it.webCheckSummary == null })
    assertNull(s.summaries())
  }

  /**
   * DEALS fails only the fingerprint check, independently, and is the only domain needing
   * generated JSON; its fix guidance holds that single item.
   */
  @Test
  fun fingerprintFailsOnDealsOnly() = SampleProject().use { s ->
    s.giveConsent()
    val summaries = s.summaries()!!
    val deals = summaries.getValue(DomainAndAppId(DEALS, APP))
    val shop = summaries.getValue(DomainAndAppId(SHOP, APP))
    assertEquals(mapOf(FINGERPRINT to FAILED_INDEPENDENTLY), deals.failures())
    // SHOP has exactly two checks whose status is not PASSED.
    assertEquals(AssetLinksCheckName.entries.size - 2, shop.webAssociationCheckResults.count { it.checkStatus == PASSED })
    assertTrue(FixAllWebIssuesModel.needsJsonGeneration(deals) && !FixAllWebIssuesModel.needsJsonGeneration(shop))
    assertEquals("<ul><li>${message("web.check.fingerprint.failed")}</li></ul>", FixAllWebIssuesModel.getFixGuidanceAsHtml(deals))
  }

  /**
   * Deleting the DEALS file fails EXISTENCE independently and the other four checks dependently;
   * all five are counted, but guidance lists only the independent failure.
   */
  @Test
  fun dependentFailuresAreCountedButNotGuided() = SampleProject().use { s ->
    s.giveConsent()
    Files.delete(s.site(DEALS))
    val deals = s.summaries()!!.getValue(DomainAndAppId(DEALS, APP))
    assertEquals(FAILED_INDEPENDENTLY, deals.failures()[EXISTENCE])
    assertEquals(setOf(FAILED_DEPENDENTLY), (deals.failures() - EXISTENCE).values.toSet())
    assertEquals(5, deals.totalFailedWebAssociationChecks)
    assertEquals("<ul><li>${message("web.check.existence.failed")}</li></ul>", FixAllWebIssuesModel.getFixGuidanceAsHtml(deals))
    val model = onEdt { FixAllWebIssuesModel(s.project, s.project) }
    waitFor { model.domainsWithNewJson?.map { it.domain } == listOf(DEALS) }

    // Without the Play keys both domains move to manual fixing, in DEALS, SHOP order, and none
    // gets new JSON.
    Files.delete(s.folder.resolve("sites/play-signing-keys.txt"))
    model.refreshChecks()
    waitFor { model.domainsNeedingManualFixing?.map { it.domain } == listOf(DEALS, SHOP) }
    assertEquals(emptyList<Any>(), model.domainsWithNewJson)
    val shop = model.domainsNeedingManualFixing!![1].webCheckSummary
    // For SHOP the missing key fails independently, and the fingerprint check fails only as a
    // consequence.
    assertEquals(mapOf(PLAY_SIGNING_KEY to FAILED_INDEPENDENTLY, FINGERPRINT to FAILED_DEPENDENTLY), shop.failures())
  }

  /**
   * Within one rerun a domain is checked once and the result is reused; each new rerun moves the
   * previous result to cached, and a failed check falls back to it.
   */
  @Test
  fun webChecksRunOncePerRerunAndFallBackToCache() = SampleProject().use { s ->
    s.giveConsent()
    val store = WebAssociationStore.getInstance(s.project)
    val deals = DomainAndAppId(DEALS, APP)
    // "not a domain" is passed along with DEALS, and the result keys show it is dropped.
    fun check() = runBlocking { store.getWebAssociationInfosIfPermitted(mapOf(APP to setOf(DEALS, "not a domain"))) }!!
    val first = check()
    assertEquals(setOf(deals), first.keys)
    // Copying SHOP's passing file over DEALS changes nothing until a new rerun starts.
    Files.writeString(s.site(DEALS), Files.readString(s.site(SHOP)))
    assertSame(first.getValue(deals).recent, check().getValue(deals).recent)
    store.startNewRerun()
    val rerun = check().getValue(deals)
    assertEquals(0, rerun.recent!!.webCheckSummary.totalFailedWebAssociationChecks)
    assertSame(first.getValue(deals).recent, rerun.cached)
    store.startNewRerun()
    // An empty service URL makes the check fail, so recent is null and the summary comes from the
    // cached run, which had zero failures.
    val failed = withProperty(WebServiceClient.SERVICE_URL_PROPERTY, "") { check().getValue(deals) }
    assertNull(failed.recent)
    assertSame(rerun.recent, failed.cached)
    assertEquals(0, failed.webCheckSummary!!.totalFailedWebAssociationChecks)
  }

  /**
   * Each failed comparison lists one reason, plus an overwrite warning whenever a new file would
   * replace the domain's content, but not when the service itself cannot be reached.
   */
  @Test
  fun jsonComparisonMessages() = SampleProject().use { s ->
    s.giveConsent()
    // "[{" is truncated JSON, so the comparison reports a syntax error.
    Files.writeString(s.site(DEALS), "[{")
    // Builds a model for domain and waits until its comparison is ready.
    fun messages(domain: String) =
      SingleDomainJsonGenerationModel(s.project, s.project, domain, APP).let { m -> waitFor { m.dalComparison != null }; m.dalComparison!! }
    val overwrite = message("json.generation.overwrite.warning")
    assertEquals(listOf(message("web.check.json.invalid.syntax"), overwrite), messages(DEALS).errorMessages)
    assertEquals(listOf(message("web.check.json.failed.fetch"), overwrite), messages("gone.example.com").errorMessages)
    // With no service URL only the fetch failure remains, with no overwrite warning and no content
    // from the domain.
    val failed = withProperty(WebServiceClient.SERVICE_URL_PROPERTY, "") { messages(DEALS) }
    assertEquals(listOf(message("web.check.json.failed.fetch")), failed.errorMessages)
    assertNull(failed.dalFromDomain)
  }
}
