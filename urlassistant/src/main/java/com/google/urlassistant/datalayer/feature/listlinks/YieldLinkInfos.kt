/*
 * Turns each enumerated pair of helper and link specification into one LinkInfo and yields it into
 * the enclosing sequence, in input order. For each pair it builds a single-link data tag config
 * and derives the interpreted URL pattern from it. It then classifies the link by scheme and
 * summarizes the app checks. For web schemes only, it also looks up the web check summary and the
 * domain metadata. The uniqueness check is deferred: each LinkInfo carries a lazy flag backed by
 * the shared lazy non-unique set, so that set is computed at most once, and only if some flag is
 * read.
 */
package com.google.urlassistant.datalayer.feature.listlinks

import com.google.urlassistant.datalayer.db.WebAssociationRecentAndCached
import com.google.urlassistant.datalayer.feature.createInterpretedUrlPattern
import com.google.urlassistant.datalayer.feature.isWebScheme
import com.google.urlassistant.datalayer.model.DomainAndAppId
import com.google.urlassistant.datalayer.model.LinkType
import com.google.urlassistant.datalayer.model.validation.singlelinkdatatagconfig.SingleLinkDataTagConfig
import com.google.urlassistant.datalayer.model.validation.webchecksummary.webassociationcheck.WebAssociationMeta

internal suspend fun SequenceScope<LinkInfo>.yieldLinkInfos(
  linkSpecificationSequence: Sequence<Pair<LinkEnumerationHelper, LinkSpecification>>,
  webInfos: Map<DomainAndAppId, WebAssociationRecentAndCached>?,
  domainMetas: Map<String, WebAssociationMeta>,
  nonuniqueLinks: Lazy<Set<String>>) {

    // Because this runs inside a sequence builder, each LinkInfo is produced only when the
    // consumer pulls the next element.
    linkSpecificationSequence.forEach { (enumerationHelper, linkSpec) ->
      val activityConfig = enumerationHelper.activityConfig
      val intentFilterConfig = enumerationHelper.intentFilterConfig
      val appIfCheckResult = enumerationHelper.intentFilterChecks

      val scheme = linkSpec.scheme.scheme
      val host = linkSpec.hostAndPort.host
      val hostChecks = linkSpec.hostAndPort.checks
      val path = linkSpec.path.rawPath
      val pathType = linkSpec.path.pathType
      val pathChecks = linkSpec.path.checks
      val port = linkSpec.port

      val singleLinkDataTagConfig = SingleLinkDataTagConfig(
          scheme,
          host,
          path,
          pathType,
          port,
          pageTitle = null
      )

      val interpretedUrlPattern =
      createInterpretedUrlPattern(singleLinkDataTagConfig)

      // Web schemes become APP_LINK and all other schemes CUSTOM_SCHEME. The same test gates the
      // web summary and the domain metadata below, so custom-scheme links carry null for both.
      val type = if (scheme.isWebScheme())
        LinkType.APP_LINK else LinkType.CUSTOM_SCHEME

      // Wrapping the check in lazy keeps the non-unique set from being forced while links are
      // yielded. The set is first needed when a consumer reads this flag.
      val notInNonuniqueLinks = lazy(NotInNonuniqueLinks(interpretedUrlPattern, nonuniqueLinks))

      val appCheckSummary = buildAppCheckSummary(
          appIfCheckResult,
          linkSpec.scheme,
          hostChecks,
          pathChecks
      )

      // Web check results come from the cached web association records, keyed by host and application id.
      val webCheckSummary =
          if (scheme.isWebScheme()) webInfos?.get(
              linkSpec.host?.let { DomainAndAppId(it, enumerationHelper.activityConfig.applicationId) })?.webCheckSummary
          else null

      // Domain metadata is keyed by the lowercased host, so a manifest host Example.COM matches an
      // entry example.com. A null host or a missing key gives null, just as a null webInfos map or
      // a null host gives a null web summary above.
      val domainMeta = if (scheme.isWebScheme()) domainMetas[linkSpec.host?.lowercase()] else null
      val virtualFilePath = enumerationHelper.virtualFilePath
      val intentFilterStartOffset = enumerationHelper.intentFilterStartOffset
      val intentFilterEndOffset = enumerationHelper.intentFilterEndOffset

      yield(
          LinkInfo(
              interpretedUrlPattern,
              singleLinkDataTagConfig = singleLinkDataTagConfig,
              type = type,
              notInNonuniqueLinks,
              appCheckSummary,
              webCheckSummary,
              domainMeta,
              activityConfig,
              intentFilterConfig,
              virtualFilePath,
              intentFilterStartOffset,
              intentFilterEndOffset
          )
      )
    }

}
