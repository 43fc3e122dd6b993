/*
 * Keys an enumerated link by its interpreted URL pattern. The pattern is built from the
 * specification's scheme, host, port, path type and raw path, and the helper half of the pair is
 * ignored.
 */
package com.google.urlassistant.datalayer.feature.listlinks

import com.google.urlassistant.datalayer.feature.createInterpretedUrlPattern

internal object InterpretedUrlPatternKeySelector:
  (Pair<LinkEnumerationHelper, LinkSpecification>) -> String {
  override fun invoke(pair: Pair<LinkEnumerationHelper, LinkSpecification>): String {
    val (_, linkSpec) = pair
    return createInterpretedUrlPattern(
      linkSpec.scheme.scheme,
      linkSpec.hostAndPort.host,
      linkSpec.port,
      linkSpec.path.pathType,
      linkSpec.path.rawPath
    )
  }
}
