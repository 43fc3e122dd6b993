/*
 * Finds the stored links whose origin, path type and raw path match a given URL. It parses the
 * request URL, fetches every link through listLinks in the default order, then keeps only the
 * links that UrlAssistUtils.matchesUrl accepts. A request URL that cannot be parsed yields an
 * empty response without listing any links.
 */
package com.google.urlassistant.datalayer.feature.searchmatchedlinksforurl

import com.android.annotations.concurrency.WorkerThread
import com.google.urlassistant.UrlPrefix
import com.google.urlassistant.datalayer.feature.listlinks.DEFAULT_LIST_LINKS_ORDER
import com.google.urlassistant.datalayer.feature.listlinks.ListLinksRequest
import com.google.urlassistant.datalayer.feature.listlinks.listLinks
import com.google.urlassistant.util.UrlAssistUtils
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import java.net.MalformedURLException
import java.net.URL

@WorkerThread
internal suspend fun searchMatchedLinks(
  request: SearchMatchedLinksForUrlRequest,
  project: Project,
  parentDisposable: Disposable
): SearchMatchedLinksForUrlResponse {
  val urlToMatch: URL = try {
    // One must pass a valid URL to match against any link
    URL(request.url)
  } catch (malformedException: MalformedURLException) {
    return SearchMatchedLinksForUrlResponse(emptyList())
  }

  val listLinksRequest = ListLinksRequest(DEFAULT_LIST_LINKS_ORDER)
  // We are only interested in reading "all" the links
  val linkInfosResponse = listLinks(listLinksRequest, project, parentDisposable)

  // The filter keeps the order in which listLinks returned the links, so matches follow
  // DEFAULT_LIST_LINKS_ORDER.
  val linkInfos = linkInfosResponse.links
    .filter { linkInfo ->
      // Links whose pattern is not a valid URL prefix never match
      val linkOrigin: UrlPrefix = try {
        UrlPrefix(linkInfo.interpretedUrlPattern)
      } catch (e: MalformedURLException) {
        return@filter false
      }

      val linkConfig = linkInfo.singleLinkDataTagConfig

      val linkPatternPath = linkConfig.rawPath
      // Path type and raw path come from the same single data tag config, and the path type is
      // converted to the type that matchesUrl takes.
      val linkPatternPathType = linkConfig.pathType.asUtilPathType()

      // As the lambda's last expression, this decides the outcome: a link is kept exactly when
      // matchesUrl returns true.
      UrlAssistUtils.matchesUrl(urlToMatch, linkOrigin, linkPatternPathType, linkPatternPath)
    }

  return SearchMatchedLinksForUrlResponse(linkInfos)
}
