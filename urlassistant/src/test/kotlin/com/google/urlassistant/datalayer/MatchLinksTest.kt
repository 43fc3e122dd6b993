/*
 * Checks which sample-project links match a given URL, both end to end through searchMatchedLinks
 * and directly through UrlAssistUtils.matchesUrl. The first test compares matched link patterns
 * with the constants from ListLinksTest. The second test pins single rules for host, port, path
 * type and pattern syntax, each as one true or false expectation.
 */
package com.google.urlassistant.datalayer

import com.google.urlassistant.PathType
import com.google.urlassistant.SampleProject
import com.google.urlassistant.UrlPrefix
import com.google.urlassistant.datalayer.feature.searchmatchedlinksforurl.SearchMatchedLinksForUrlRequest
import com.google.urlassistant.datalayer.feature.searchmatchedlinksforurl.searchMatchedLinks
import com.google.urlassistant.util.UrlAssistUtils
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class MatchLinksTest {
  @Test
  fun matchesLinksForUrl() = SampleProject().use { sample ->
    fun matched(url: String) = runBlocking {
      searchMatchedLinks(SearchMatchedLinksForUrlRequest(url), sample.project, sample.project).links.patterns
    }
    // The host is compared without regard to case, and the query string is not part of the path,
    // so this URL still matches PRODUCT.
    assertEquals(listOf(PRODUCT), matched("https://SHOP.example.com/product/1?q=2"))
    assertEquals(listOf(OFFERS), matched("https://deals.example.com/offers"))
    // OFFERS has no wildcard, so an extra path segment gives no match.
    assertEquals(emptyList<String>(), matched("https://deals.example.com/offers/1"))
    // The scheme must match: http does not satisfy an https link.
    assertEquals(emptyList<String>(), matched("http://shop.example.com/product/1"))
    // An unparsable URL gives an empty result rather than an exception.
    assertEquals(emptyList<String>(), matched("not a url"))
  }

  @Test
  fun urlMatchingRules() {
    fun matches(url: String, prefix: String, type: PathType, path: String?) =
      UrlAssistUtils.matchesUrl(URL(url), UrlPrefix(prefix), type, path)
    val site = "https://example.com"
    // Wildcard hosts match subdomains only; a link port must match the URL's (default) port.
    assertEquals(true, matches("https://a.b.example.com/x", "https://*.example.com", PathType.Path, "/x"))
    assertEquals(false, matches("https://example.com/x", "https://*.example.com", PathType.Path, "/x"))
    // An explicit 443 equals the default https port of the URL.
    assertEquals(true, matches("https://example.com/x", "https://example.com:443", PathType.Path, "/x"))
    assertEquals(false, matches("https://example.com:8443/x", "https://example.com:443", PathType.Path, "/x"))
    // A prefix without a port accepts any port, and a null path accepts any path.
    assertEquals(true, matches("https://example.com:8443/x", site, PathType.Path, null))
    // An empty URL path counts as "/".
    assertEquals(true, matches(site, site, PathType.Path, "/"))
    // The path is compared case-sensitively.
    assertEquals(false, matches("$site/X", site, PathType.Path, "/x"))
    assertEquals(true, matches("$site/docs/1", site, PathType.PathPrefix, "/docs"))
    assertEquals(true, matches("$site/a.html", site, PathType.PathSuffix, ".html"))
    // Pattern: "." is any character, "*" repeats the one before, "\" escapes.
    assertEquals(true, matches("$site/aXXXb", site, PathType.PathPattern, "/aX*b"))
    assertEquals(true, matches("$site/a/b/c", site, PathType.PathPattern, "/a/.*"))
    // The escaped dot matches only a literal ".", so "c" fails.
    assertEquals(false, matches("$site/acb", site, PathType.PathPattern, "/a\\.b"))
    assertEquals(true, matches("$site/abc", site, PathType.PathAdvancedPattern, "/a[bc]+"))
    // An invalid advanced pattern gives false instead of throwing.
    assertEquals(false, matches("$site/abc", site, PathType.PathAdvancedPattern, "/a["))
  }
}
