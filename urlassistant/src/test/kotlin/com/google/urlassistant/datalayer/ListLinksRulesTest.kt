/*
 * Tests the listing rules of sample.list(): per-filter checks and their pass and fail counts, web
 * association metadata, sorting, paging, issue-count filters, and the flags set when web checks
 * fail. It also defines package-wide helpers that other test files here use: the
 * VIEW_DEFAULT_BROWSABLE tags, writeManifest and failedChecks. The variant manifest holds filters
 * with a non-numeric order and port, a path without a slash, a negative priority, missing
 * categories and host, a mimeType filter, and an alias whose data tags mix schemes and hosts.
 */
package com.google.urlassistant.datalayer

import com.google.urlassistant.SampleProject
import com.google.urlassistant.datalayer.feature.listlinks.LinkFilter
import com.google.urlassistant.datalayer.feature.listlinks.LinkInfo
import com.google.urlassistant.datalayer.feature.listlinks.ListLinksRequest
import com.google.urlassistant.datalayer.feature.listlinks.OrderBy
import com.google.urlassistant.datalayer.feature.listlinks.OrderDirection
import com.google.urlassistant.datalayer.feature.listlinks.SortableAttribute
import com.google.urlassistant.datalayer.model.validation.webchecksummary.webassociationcheck.WebCheckStatus
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * The VIEW action and the DEFAULT and BROWSABLE categories, pasted into filters that should pass
 * those checks.
 */
internal const val VIEW_DEFAULT_BROWSABLE =
  """<action android:name="android.intent.action.VIEW"/><category android:name="android.intent.category.DEFAULT"/>
  <category android:name="android.intent.category.BROWSABLE"/>"""

/** Replaces the sample's manifest by one whose application holds [application]. */
internal fun SampleProject.writeManifest(application: String) {
  // Overwrites the whole manifest, always with package com.example.shop and a bare application
  // tag.
  Files.writeString(
    manifest,
    """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.example.shop">
    <application>$application</application></manifest>""",
  )
}

/** The names of the failed checks of the link, data-tag checks one by one. */
internal fun LinkInfo.failedChecks(): List<String> =
  appCheckSummary.intentFilterCheckResults.flatMap { result ->
    result.subCheckSummary?.dataTagCheckResults?.filter { !it.isCheckPassed }?.map { it.checkName.name }
      ?: listOfNotNull(result.checkName.name.takeIf { !result.isCheckPassed })
  }

class ListLinksRulesTest {
  /**
   * Data tags in one filter combine, so the first filter yields two links and the alias yields
   * four scheme and host pairs. The mimeType filter yields none.
   */
  private val variant =
    """<activity android:name=".A">
      <intent-filter android:autoVerify="true" android:order="abc" android:priority="-5">$VIEW_DEFAULT_BROWSABLE
        <data android:scheme="https" android:host="a.example.com" android:port="80x" android:path="noslash"/>
        <data android:pathPattern=".*x"/></intent-filter>
      <intent-filter><action android:name="android.intent.action.VIEW"/><data android:scheme="https" android:path="/p"/>
      </intent-filter>
      <intent-filter><data android:scheme="https" android:mimeType="text/plain"/></intent-filter>
    </activity>
    <activity-alias android:name=".D" android:targetActivity=".A"><intent-filter>$VIEW_DEFAULT_BROWSABLE
      <data android:scheme="https" android:host="a.example.com"/>
      <data android:scheme="app" android:host="b.example.com"/>
    </intent-filter></activity-alias>"""

  @Test
  fun intentFilterChecksAndCounts() = SampleProject().use { sample ->
    sample.writeManifest(variant)
    val links = sample.list().links
    // Seven links in all. The hostless https filter fails the category and host checks, and the
    // two 80x links share the ORDER and PORT failures.
    assertEquals(
      mapOf(
        "https:///p" to listOf("DEFAULT_CATEGORY", "BROWSABLE", "WEB_SCHEME_HAS_HOST", "PATH_HAS_HOST"),
        "https://a.example.com:80x/noslash" to listOf("ORDER", "PORT", "PROPERLY_FORMED_PATH"),
        "https://a.example.com:80x/.*x" to listOf("ORDER", "PORT"),
        "https://b.example.com/.*" to listOf("AUTO_VERIFY"),
        "app://a.example.com/.*" to listOf(),
        "app://b.example.com/.*" to listOf(),
        "https://a.example.com/.*" to listOf(),
      ),
      links.associate { it.interpretedUrlPattern to it.failedChecks() },
    )
    // The failed total equals failedChecks().size, so each failing data-tag sub-check counts on
    // its own.
    links.forEach { assertEquals(it.failedChecks().size, it.appCheckSummary.totalFailedIntentFilterChecks) }
    assertEquals(listOf(3, 8, 9, 5, 4, 4, 6), links.map { it.appCheckSummary.totalPassedIntentFilterChecks })
    // Links sharing an https host report how many links use that host: a.example.com has three,
    // including both port-80x links, and b.example.com has one. Custom-scheme links and the
    // hostless link get null.
    assertEquals(
      listOf(null, 3, 3, 1, null, null, 3),
      links.map { it.webAssociationMeta?.totalAffectedAppLinks },
    )
  }

  @Test
  fun sortAndPagingEdges() = SampleProject().use { sample ->
    sample.writeManifest(variant)
    // Links without a raw path come after all the others in both directions, always in the same
    // order.
    val nulls = listOf("app://a", "app://b", "https://a", "https://b").map { "$it.example.com/.*" }
    fun byPath(direction: OrderDirection) =
      sample.list(ListLinksRequest(OrderBy(SortableAttribute.RAW_PATH, direction))).links.patterns
    // Ascending by raw path: ".*x" < "/p" < "noslash", since '.' sorts before '/' and both sort
    // before 'n'.
    val ascending = listOf("https://a.example.com:80x/.*x", "https:///p", "https://a.example.com:80x/noslash")
    assertEquals(ascending + nulls, byPath(OrderDirection.ASCEND))
    assertEquals(ascending.reversed() + nulls, byPath(OrderDirection.DESCEND))

    // Follows nextPageOffset until it is -1: with seven links and a page size of 3, the offsets
    // are 3, 6 and then -1.
    val pages = generateSequence(sample.list(ListLinksRequest(pageSize = 3))) { page ->
      page.nextPageOffset.takeIf { it != -1L }?.let { sample.list(ListLinksRequest(pageOffset = it, pageSize = 3)) }
    }.toList()
    assertEquals(listOf(3L, 6L, -1L), pages.map { it.nextPageOffset })
    assertEquals(sample.list().links.patterns, pages.flatMap { it.links.patterns })
    // A page that holds every remaining link reports -1 at once.
    assertEquals(-1L, sample.list(ListLinksRequest(pageSize = 7)).nextPageOffset)
    // An offset past the end gives an empty page and -1.
    val beyond = sample.list(ListLinksRequest(pageOffset = 9, pageSize = 3))
    assertEquals(emptyList<String>() to -1L, beyond.links.patterns to beyond.nextPageOffset)
  }

  @Test
  fun filterBounds() = SampleProject().use { sample ->
    fun filtered(filter: LinkFilter) = sample.list(ListLinksRequest(filter = filter)).links.patterns
    // Bounds are inclusive: in the default sample OFFERS has exactly two app issues, and PRODUCT
    // and CART have at most one.
    assertEquals(listOf(OFFERS), filtered(LinkFilter(maxAppIssues = 2, minAppIssues = 2)))
    assertEquals(listOf(PRODUCT, CART), filtered(LinkFilter(maxAppIssues = 1, minAppIssues = 0)))
    assertEquals(emptyList<String>(), filtered(LinkFilter(minAppIssues = 3)))
    // Without consent no link has web results, so any web bound drops every link.
    assertEquals(emptyList<String>(), filtered(LinkFilter(maxWebIssues = 9)))
    sample.giveConsent()
    // After consent, PRODUCT has no web issues and OFFERS has exactly one.
    assertEquals(listOf(PRODUCT), filtered(LinkFilter(maxWebIssues = 0)))
    assertEquals(listOf(OFFERS), filtered(LinkFilter(minWebIssues = 1, maxWebIssues = 1)))
  }

  @Test
  fun webFeaturesHiddenWhenEveryDomainFails() = SampleProject(webService = false).use { sample ->
    sample.giveConsent()
    val response = sample.list()
    val failure = WebCheckStatus.RPC_FAILURE
    assertEquals(
      mapOf("deals.example.com" to failure, "shop.example.com" to failure),
      response.domainsToWebCheckFailureStatus,
    )
    assertTrue(response.noDomainChecksPerformed)
    // Sorted by web issues, the failures of every project domain are known; only this page's count.
    val sorted = OrderBy(SortableAttribute.WEB_ISSUES_COUNT, OrderDirection.ASCEND)
    // The flag stays true even when searchText leaves only the deals domain's links on the page.
    assertTrue(sample.list(ListLinksRequest(sorted, searchText = "deals")).noDomainChecksPerformed)
  }
}
