/*
 * Counts a link's failing checks as the sum of failed scheme checks, failed host auto-verify
 * checks, failed port checks and failed path checks.
 */
package com.google.urlassistant.datalayer.feature.listlinks

import com.google.urlassistant.datalayer.feature.isWebScheme

object FailedCheckCount : (Pair<Iterator<LinkSpecification>, LinkSpecification>) -> Int {

  override fun invoke(pair: Pair<Iterator<LinkSpecification>, LinkSpecification>): Int {
    // With one failed scheme check and two auto-verify failures, a web-scheme link scores 3 and
    // any other scheme scores 1.
    val link = pair.second
    // Auto-verify failures only count for web schemes.
    return link.scheme.checks.count { !it.isCheckPassed } +
        (if (link.scheme.scheme.isWebScheme()) link.hostAndPort.failedAutoVerifyChecks else 0) +
            link.hostAndPort.failedPortChecks +
                link.path.checks.count { !it.isCheckPassed }
  }
}
