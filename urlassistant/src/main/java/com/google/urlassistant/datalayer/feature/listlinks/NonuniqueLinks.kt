package com.google.urlassistant.datalayer.feature.listlinks

import com.google.urlassistant.datalayer.feature.createInterpretedUrlPattern
import com.google.urlassistant.datalayer.feature.getDataTagsConfig
import com.google.urlassistant.datalayer.model.validation.singlelinkdatatagconfig.PathType
import org.jetbrains.android.dom.manifest.IntentFilter

/**
 * Finds interpreted URL patterns produced more than once across all the given intent filters.
 */
internal class NonuniqueLinks(
  private val intentFilters: List<IntentFilter>): () -> Set<String> {
  override fun invoke(): Set<String> {
    val data = intentFilters.map { getDataTagsConfig(it) }

    val seenUrls = LinkedHashSet<String>()
    val result = LinkedHashSet<String>()

    for (singleData in data) {
      // An empty list becomes a single null so the other parts still yield a pattern; otherwise
      // the loops would produce nothing.
      for (scheme in singleData.schemes.ifEmpty { listOf(null) }) {
        for (host in singleData.hostAndPorts.ifEmpty { listOf(null) }) {
          for (path in singleData.paths.asPairs.ifEmpty {
            listOf(PathType.EMPTY to null)
          }) {
            val formatted = createInterpretedUrlPattern(
              scheme = scheme,
              host = host?.host,
              port = host?.port,
              pathType = path.first,
              rawPath = path.second
            )

            // A pattern is reported from its second sighting on; the result set holds it once.
            if (seenUrls.contains(formatted)) {
              result.add(formatted)
            }

            seenUrls.add(formatted)
          }
        }
      }
    }

    return result
  }
}
