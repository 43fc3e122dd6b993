/*
 * Checks the link list from the data layer and the overview model built on it, using a sample
 * project with three links. Direct calls through list() check the order of the links and their
 * check summaries. Search and filter go through an AppLinkOverviewModel: changes to it are made on
 * the EDT and polled with waitFor, because the model refreshes its links asynchronously. withModel
 * creates the model, waits for the full three-link list before running a test body, and disposes
 * the model's disposable afterwards even if the body fails.
 */
package com.google.urlassistant.datalayer

import com.android.tools.analytics.UsageTracker
import com.google.urlassistant.SampleProject
import com.google.urlassistant.datalayer.feature.listlinks.LinkInfo
import com.google.urlassistant.datalayer.feature.listlinks.ListLinksRequest
import com.google.urlassistant.datalayer.feature.listlinks.ListLinksResponse
import com.google.urlassistant.datalayer.model.LinkType
import com.google.urlassistant.datalayer.model.validation.appchecksummary.intentfiltercheck.IntentFilterCheckName
import com.google.urlassistant.onEdt
import com.google.urlassistant.ui.models.AppLinkOverviewModel
import com.google.urlassistant.ui.models.AppLinkOverviewModel.Companion.FilterOptions
import com.google.urlassistant.waitFor
import com.google.wireless.android.sdk.stats.AppLinksAssistantEvent.EventSource
import com.google.wireless.android.sdk.stats.AppLinksAssistantEvent.LinkFilterOption
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/**
 * Expected interpreted URL patterns of the sample's three links, in the order the list returns
 * them; MatchLinksTest uses them too.
 */
internal const val OFFERS = "https://deals.example.com/offers"
internal const val PRODUCT = "https://shop.example.com/product.*"
internal const val CART = "shop://cart/.*"

/**
 * Blocks the calling thread on the suspend listLinks call; with the default request it returns all
 * three links, as listsLinksWithAppChecks shows.
 */
internal fun SampleProject.list(request: ListLinksRequest = ListLinksRequest()): ListLinksResponse =
  runBlocking { DataLayerAccessor.getInstance(project).listLinks(request, project) }

internal val List<LinkInfo>.patterns: List<String>
  get() = map { it.interpretedUrlPattern }

class ListLinksTest {
  @Test
  fun listsLinksWithAppChecks() = SampleProject().use { sample ->
    sample.giveConsent()
    // giveConsent runs first, and offers and product then have non-null web check summaries, which
    // the !! below relies on.
    val links = sample.list().links
    assertEquals(listOf(OFFERS, PRODUCT, CART), links.patterns)
    // Destructuring needs at least three links; the pattern assertion above pins the list to
    // exactly these three.
    val (offers, product, cart) = links
    // Only failed intent-filter checks are kept, in result order: offers fails BROWSABLE and
    // AUTO_VERIFY, which matches the total of 2 below.
    assertEquals(
      listOf(IntentFilterCheckName.BROWSABLE, IntentFilterCheckName.AUTO_VERIFY),
      offers.appCheckSummary.intentFilterCheckResults.filter { !it.isCheckPassed }.map { it.checkName },
    )
    assertEquals(2, offers.appCheckSummary.totalFailedIntentFilterChecks)
    assertEquals(1, offers.webCheckSummary!!.totalFailedWebAssociationChecks)
    assertEquals("shop.example.com", product.singleLinkDataTagConfig.rawHost)
    // The product link passes all 8 intent-filter checks and fails none.
    assertEquals(0 to 8, product.appCheckSummary.run { totalFailedIntentFilterChecks to totalPassedIntentFilterChecks })
    assertEquals(0, product.webCheckSummary!!.totalFailedWebAssociationChecks)
    // A custom-scheme link gets no web check summary at all, so the value is null rather than a
    // zero count.
    assertEquals(LinkType.CUSTOM_SCHEME to null, cart.type to cart.webCheckSummary)
  }

  @Test
  fun search() = withModel { model ->
    onEdt { model.searchText = "DEALS" }
    // Search ignores case, since "DEALS" finds the deals.example.com link.
    waitFor { model.links.patterns == listOf(OFFERS) }
    // Search also matches text outside the URL pattern: "cartactivity" does not occur in CART, yet
    // it finds that link.
    onEdt { model.searchText = "cartactivity" }
    waitFor { model.links.patterns == listOf(CART) }
  }

  @Test
  fun filter() = withModel { model ->
    UsageTracker.clear()
    onEdt { model.filterOptions.selectedItem = FilterOptions.MANIFEST_ISSUES }
    // Only offers has manifest issues, so this filter leaves one row.
    waitFor { model.links.patterns == listOf(OFFERS) }
    // The tracker is cleared before the filter changes, so single() shows that exactly one
    // overview-table-filter event was logged for this change.
    val event = UsageTracker.loggedEvents.single { it.eventSource == EventSource.OVERVIEW_TABLE_FILTERS }
    assertEquals(LinkFilterOption.MANIFEST_ISSUES, event.linkFilterOption)
    onEdt { model.filterOptions.selectedItem = FilterOptions.ALL }
    // Switching back to ALL restores all three rows.
    waitFor { model.links.size == 3 }
  }

  private fun withModel(block: (AppLinkOverviewModel) -> Unit) = SampleProject().use { sample ->
    val disposable = object : Disposable { override fun dispose() {} }
    // The empty disposable only owns the model's lifetime; disposing it in finally releases the
    // model even when an assertion throws.
    try {
      val model = onEdt { AppLinkOverviewModel(sample.project, disposable) }
      // Links load asynchronously, so the body starts only once the full list is present.
      waitFor { model.links.patterns == listOf(OFFERS, PRODUCT, CART) }
      block(model)
    } finally {
      onEdt { Disposer.dispose(disposable) }
    }
  }
}
