package com.google.urlassistant.datalayer.feature.listurls

import com.google.urlassistant.datalayer.feature.listlinks.LinkInfo

/** A URL and the project's links that match it; a URL no link matches is missing from the app. */
data class UrlInfo(val url: String, val matchedLinks: List<LinkInfo>)
