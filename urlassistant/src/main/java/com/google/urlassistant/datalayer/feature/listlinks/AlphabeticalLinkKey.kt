/*
 * Produces a sort key for a link: the interpreted URL pattern built from its scheme, host, port,
 * path type and raw path; the iterator half of the pair is ignored.
 */
package com.google.urlassistant.datalayer.feature.listlinks

import com.google.urlassistant.datalayer.feature.createInterpretedUrlPattern

object AlphabeticalLinkKey : (Pair<Iterator<LinkSpecification>, LinkSpecification>) -> String {

  override fun invoke(pair: Pair<Iterator<LinkSpecification>, LinkSpecification>): String {
    val link = pair.second
    return createInterpretedUrlPattern(
        link.scheme.scheme, link.hostAndPort.host, link.hostAndPort.port, link.path.pathType, link.path.rawPath)
  }
}
