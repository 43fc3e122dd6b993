package com.google.urlassistant.ui.models

import com.google.urlassistant.UrlPrefix
import com.google.urlassistant.datalayer.feature.listlinks.LinkInfo
import com.google.urlassistant.datalayer.feature.listurls.UrlInfo
import com.google.urlassistant.util.UrlAssistUtils
import java.net.MalformedURLException
import java.net.URL

/**
 * Pairs each URL with the links that match it, by the same rule as the URL search. A URL that
 * cannot be parsed, or that no link matches, gets no links: it is one of the missing URLs.
 */
fun createUrlInfos(urls: List<String>, links: List<LinkInfo>): List<UrlInfo> {
  val linkPrefixes =
    links.mapNotNull { link ->
      try {
        link to UrlPrefix(link.interpretedUrlPattern)
      } catch (e: MalformedURLException) {
        null
      }
    }
  return urls.map { url ->
    val parsedUrl =
      try {
        URL(url)
      } catch (e: MalformedURLException) {
        null
      }
    val matchedLinks =
      if (parsedUrl == null) {
        emptyList()
      } else {
        linkPrefixes
          .filter { (link, prefix) ->
            val config = link.singleLinkDataTagConfig
            UrlAssistUtils.matchesUrl(parsedUrl, prefix, config.pathType.asUtilPathType(), config.rawPath)
          }
          .map { it.first }
      }
    UrlInfo(url, matchedLinks)
  }
}
