/*
 * Selects the path type of an enumerated link's specification as its key, and the helper half of
 * the pair plays no part.
 */
package com.google.urlassistant.datalayer.feature.listlinks

import com.google.urlassistant.datalayer.model.validation.singlelinkdatatagconfig.PathType

internal object PathTypeKeySelector:
  (Pair<LinkEnumerationHelper, LinkSpecification>) -> PathType {
  override fun invoke(pair: Pair<LinkEnumerationHelper, LinkSpecification>): PathType {
    val (_, linkSpec) = pair
    return linkSpec.path.pathType
  }
}
