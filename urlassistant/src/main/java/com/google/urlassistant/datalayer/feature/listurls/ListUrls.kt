package com.google.urlassistant.datalayer.feature.listurls

import com.google.urlassistant.datalayer.feature.listlinks.LinkInfo

/** Asks for the known public URLs of the given web domains; no domain means all of the project's. */
data class ListUrlsRequest(val domains: Set<String> = emptySet())

data class ListUrlsResponse(val urls: List<String>)

/** A URL and the project's links that match it; a URL no link matches is missing from the app. */
data class UrlInfo(val url: String, val matchedLinks: List<LinkInfo>)
