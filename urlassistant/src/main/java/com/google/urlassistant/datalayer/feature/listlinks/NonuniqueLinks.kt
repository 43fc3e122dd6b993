/*
 * Finds the interpreted URL patterns that are produced more than once across a list of intent
 * filters. Each filter's data tags are expanded into every combination of scheme, host with port,
 * and path, and each combination is formatted into a pattern. A pattern that was already seen,
 * whether in the same filter or an earlier one, is recorded. The result keeps the order in which
 * the first repeats occur.
 */
package com.google.urlassistant.datalayer.feature.listlinks

import com.google.urlassistant.datalayer.feature.createInterpretedUrlPattern
import com.google.urlassistant.datalayer.feature.getDataTagsConfig
import com.google.urlassistant.datalayer.model.validation.singlelinkdatatagconfig.PathType
import org.jetbrains.android.dom.manifest.IntentFilter

internal class NonuniqueLinks(
  private val intentFilters: List<IntentFilter>): () -> Set<String> {
  override fun invoke(): Set<String> {
    val dataTagsConfigs = intentFilters.map { getDataTagsConfig(it) }

    val seenUrls = LinkedHashSet<String>()
    val result = LinkedHashSet<String>()

    for (dataTagsConfig in dataTagsConfigs) {
      // An empty list is replaced by a single null, or by an EMPTY path with no raw path. This
      // lets a filter that lacks schemes, hosts or paths still yield combinations instead of none.
      for (scheme in dataTagsConfig.schemes.ifEmpty { listOf(null) }) {
        for (hostAndPort in dataTagsConfig.hostAndPorts.ifEmpty { listOf(null) }) {
          for (path in dataTagsConfig.paths.asPairs.ifEmpty {
            listOf(PathType.EMPTY to null)
          }) {
            val formatted = createInterpretedUrlPattern(
              scheme = scheme,
              host = hostAndPort?.host,
              port = hostAndPort?.port,
              pathType = path.first,
              rawPath = path.second
            )

            // A pattern enters the result on its second occurrence. Later repeats change nothing,
            // so three identical combinations add it only once.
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
