/*
 * Holds the URL to look up in a request, and the found links in a response.
 */
package com.google.urlassistant.datalayer.feature.searchmatchedlinksforurl

import com.google.urlassistant.datalayer.feature.listlinks.LinkInfo

data class SearchMatchedLinksForUrlRequest(val url: String)

data class SearchMatchedLinksForUrlResponse(val links: List<LinkInfo>)
