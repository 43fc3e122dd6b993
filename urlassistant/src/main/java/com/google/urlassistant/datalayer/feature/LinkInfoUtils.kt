/*
 * Builds readable URL patterns from intent-filter data tag settings, and reads Android manifests
 * to collect intent filters and their data tag attributes. Manifest DOMs are loaded for each
 * Android facet, optionally paired with that facet's application ID. getIntentFilters pulls
 * filters from activities and activity aliases, and the per-filter helpers read android-namespace
 * attributes from each data tag, replacing a value with its resolved string resource when one is
 * found. getDataTagsConfig bundles those values, and getApplicationIdsToDomains uses them to map
 * application IDs to hosts of web-scheme filters. XML access runs inside read actions.
 */
package com.google.urlassistant.datalayer.feature

import com.android.SdkConstants
import com.android.annotations.concurrency.WorkerThread
import com.android.ide.common.resources.ResourceItem
import com.android.tools.idea.projectsystem.getAndroidFacets
import com.android.tools.idea.projectsystem.getManifestFiles
import com.google.urlassistant.datalayer.model.HostAndPort
import com.google.urlassistant.datalayer.model.intentfilter.DataTagsConfig
import com.google.urlassistant.datalayer.model.intentfilter.PathsConfig
import com.google.urlassistant.datalayer.model.validation.singlelinkdatatagconfig.PathType
import com.google.urlassistant.datalayer.model.validation.singlelinkdatatagconfig.SingleLinkDataTagConfig
import com.google.urlassistant.util.ApplicationIdService
import com.google.urlassistant.util.IntentFilterUtils
import com.intellij.openapi.application.readAction
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.psi.xml.XmlAttribute
import com.intellij.psi.xml.XmlAttributeValue
import com.intellij.psi.xml.XmlTag
import org.jetbrains.android.dom.manifest.Data
import org.jetbrains.android.dom.manifest.IntentFilter
import org.jetbrains.android.dom.manifest.Manifest
import org.jetbrains.android.facet.AndroidFacet
import org.jetbrains.android.util.AndroidUtils

/** Largest valid port number. */
private const val MAXIMUM_PORT_VALUE: Int = 65535

/** Check if the scheme is a web-related scheme. */
fun String?.isWebScheme(): Boolean {
  // Case-sensitive, so "HTTP" returns false, and null returns false.
  return this == "http" || this == "https"
}

/**
 * A null value counts as numeric, and "-5" passes because toIntOrNull accepts a sign, while ""
 * fails.
 */
fun String?.isNullOrNumeric(): Boolean = this == null || this.toIntOrNull() != null

fun isValidPort(s: String?): Boolean =
  if (s != null) {
    // The digit check rejects "+80" or "-1", which toIntOrNull alone would accept. Overflowing
    // input such as "99999999999" parses to null and fails, "70000" is out of range, and "" fails
    // because it does not parse.
    s.all(Character::isDigit) && s.toIntOrNull()?.let { it in 0..MAXIMUM_PORT_VALUE } == true
  } else {
    // A missing port is treated as valid.
    true
  }

@WorkerThread
fun createInterpretedUrlPattern(singleLinkDataTagConfig: SingleLinkDataTagConfig): String {
  val scheme: String = singleLinkDataTagConfig.scheme ?: ""
  val host: String = singleLinkDataTagConfig.rawHost ?: ""
  val path: String =
    createInterpretedPathPattern(singleLinkDataTagConfig.pathType, singleLinkDataTagConfig.rawPath)
  return if (singleLinkDataTagConfig.port == null) {
    "$scheme://$host$path"
  } else {
    "$scheme://$host:${singleLinkDataTagConfig.port}$path"
  }
}

@WorkerThread
fun createInterpretedUrlPattern(
  scheme: String?,
  host: String?,
  port: String?,
  pathType: PathType,
  rawPath: String?,
): String {
  // Builds the same shape as the overload above, but from separate values instead of a config.
  val path: String = createInterpretedPathPattern(pathType, rawPath)
  return if (port == null) {
    "${scheme ?: ""}://${host ?: ""}$path"
  } else {
    "${scheme ?: ""}://${host ?: ""}:$port$path"
  }
}

@WorkerThread
fun createInterpretedPathPattern(pathType: PathType, rawPath: String?): String {
  // A null or empty path gives "/.*" in every branch. Otherwise a leading slash is added when
  // missing: EXACT "a" gives "/a", and PREFIX "a" gives "/a.*".
  return when (pathType) {
        PathType.EXACT -> if (rawPath.isNullOrEmpty()) {
          "/.*"
        } else if (rawPath.startsWith("/")) {
          rawPath
        } else {
          "/$rawPath"
        }
        PathType.PREFIX -> if (rawPath.isNullOrEmpty()) {
          "/.*"
        } else if (rawPath.startsWith("/")) {
          "$rawPath.*"
        } else {
          "/$rawPath.*"
        }
        PathType.PATTERN, PathType.ADVANCED_PATTERN -> {
          // The literal pattern ".*" becomes "/.*", and "." becomes "/". Any other pattern is used
          // as written, with only a leading slash ensured.
          when (rawPath) {
            ".*" -> "/.*"
            "." -> "/"
            else -> {
              if (rawPath.isNullOrEmpty()) {
                "/.*"
              } else if (rawPath.startsWith("/")) {
                rawPath
              } else {
                "/$rawPath"
              }
            }
          }
        }
        // No slash is placed before the suffix, so ".png" gives "/.*.png".
        PathType.SUFFIX -> if (rawPath.isNullOrEmpty()) {
          "/.*"
        } else {
          "/.*${rawPath}"
        }
        PathType.EMPTY -> "/.*"
      }
}

@WorkerThread
fun getManifestDoms(project: Project): Set<Manifest> {
  // Manifest files that fail to load as a Manifest DOM are dropped, and toSet removes equal
  // elements found across facets.
  val androidFacets: Sequence<AndroidFacet> = project.getAndroidFacets().asSequence()
  return androidFacets
    .flatMap { androidFacet ->
      getManifestFiles(androidFacet).asSequence().mapNotNull { manifestFile ->
        AndroidUtils.loadDomElement(androidFacet.module, manifestFile, Manifest::class.java)
      }
    }
    .toSet()
}

@WorkerThread
suspend fun getApplicationIdManifestDomPairs(project: Project): Set<Pair<String, Manifest>> = readAction {
  val androidFacets: Sequence<AndroidFacet> = project.getAndroidFacets().asSequence()
  androidFacets
    .flatMap { androidFacet ->
      val applicationId: String =
        ApplicationIdService.getInstance(project).getApplicationId(androidFacet)
          ?: return@flatMap emptySequence()
      getManifestFiles(androidFacet)
        .asSequence()
        .mapNotNull { manifestFile ->
          AndroidUtils.loadDomElement(androidFacet.module, manifestFile, Manifest::class.java)
        }
        .map { manifestDom -> Pair(applicationId, manifestDom) }
    }
    .toSet()
}

/**
 * Builds current mapping of application IDs to 'lowercased' hosts defined in all IntentFilters
 * which support either "http" or "https" scheme for the underlying application.
 */
@WorkerThread
suspend fun getApplicationIdsToDomains(project: Project): Map<String, Set<String>> {
  // Several manifests can share one application ID, so its set is fetched and extended rather than
  // replaced.
  val resultToBeBuilt: MutableMap<String, MutableSet<String>> = mutableMapOf()
  val applicationIdManifestDomPairs: Set<Pair<String, Manifest>> =
    getApplicationIdManifestDomPairs(project)
  for ((applicationId, manifestDom) in applicationIdManifestDomPairs) {
    val domainsSetToBeBuilt: MutableSet<String> =
      resultToBeBuilt[applicationId] ?: mutableSetOf<String>()
    // Wraps the single manifest so the shared set-based helper can be reused.
    val intentFilters: List<IntentFilter> = getIntentFilters(setOf(manifestDom))
    for (intentFilter in intentFilters) {
      val dataTagsConfig: DataTagsConfig = getDataTagsConfig(intentFilter)
      // Filters for which the config reports no deep link are skipped before any scheme or host is
      // read.
      if (!dataTagsConfig.hasDeeplink) {
        continue
      }
      val dataTagSchemes: Set<String> =
        getDataTagAttributesResolvingStringReferences(intentFilter, "scheme")
      // If any scheme of the filter is http or https, all of its hosts are added lowercased, even
      // when the filter also lists other schemes.
      if (dataTagSchemes.any(String::isWebScheme)) {
        domainsSetToBeBuilt.addAll(
          getDataTagAttributesResolvingStringReferences(intentFilter, "host").map(String::lowercase)
        )
      }
    }
    // An application ID whose filters have no web hosts still gets an entry, with an empty set.
    resultToBeBuilt[applicationId] = domainsSetToBeBuilt
  }
  return resultToBeBuilt
}

@WorkerThread
fun getIntentFilters(manifests: Set<Manifest>): List<IntentFilter> {
  return manifests.flatMap { manifest ->
    runReadAction {
      // Only activities and activity aliases are searched for intent filters.
      val activityIntentFilters: List<IntentFilter> = manifest.application.activities.flatMap { activity -> activity.intentFilters }
      val activityAliasIntentFilters: List<IntentFilter> =
        manifest.application.activityAliases.flatMap { activityAlias -> activityAlias.intentFilters }
      return@runReadAction activityIntentFilters + activityAliasIntentFilters
    }
  }
}

@WorkerThread private fun IntentFilter.dataTags(): List<Data> {
  try {
    // Any failure while reading data elements is logged as a warning and treated as having no data
    // tags.
    return runReadAction { dataElements };
  } catch (t: Throwable) {
    Logger.getInstance("LinkInfoUtils").warn(t)
    return emptyList()
  }
}

@WorkerThread
fun getDataTagAttributesResolvingStringReferences(intentFilter: IntentFilter, attributeName: String): Set<String> {
  return runReadAction {
       // Data tags that lack the attribute in the android namespace, or whose attribute lacks a
       // value, are skipped. Duplicates across tags collapse in the resulting set.
       intentFilter.dataTags()
     .mapNotNull { data ->
       val xmlTag: XmlTag? = data.xmlTag
       val xmlAttribute: XmlAttribute? =
         xmlTag?.getAttribute(attributeName, SdkConstants.ANDROID_URI)
       val xmlAttributeValueElement: XmlAttributeValue? = xmlAttribute?.valueElement
       if (xmlTag == null || xmlAttribute == null || xmlAttributeValueElement == null) {
         return@mapNotNull null
       }
       val resourceItem: ResourceItem? =
         IntentFilterUtils.getResourceItem(xmlTag, xmlAttributeValueElement.value)
       // Falls back to the raw attribute text when no resource item is found or the item has no
       // value.
       return@mapNotNull resourceItem?.resourceValue?.value ?: xmlAttributeValueElement.value
     }
  }.toSet()
}

@WorkerThread
fun getHostPortPairsResolvingStringReferences(intentFilter: IntentFilter): Set<HostAndPort> {
  return runReadAction {
    // Yields one HostAndPort per data tag that has a host or a port. The missing half stays null,
    // and a tag with only a scheme yields nothing.
    intentFilter.dataTags().mapNotNull { data ->
      val xmlTag: XmlTag = data.xmlTag ?: return@mapNotNull null
      val host: String? =
        xmlTag.getAttribute("host", SdkConstants.ANDROID_URI)?.valueElement?.value
      val port: String? =
        xmlTag.getAttribute("port", SdkConstants.ANDROID_URI)?.valueElement?.value
      if (host == null && port == null) {
        return@mapNotNull null
      }
      // Host and port are resolved separately, each keeping its raw text when resolution gives
      // nothing.
      val resolvedHost: String? =
        host?.let { IntentFilterUtils.getResourceItem(xmlTag, it)?.resourceValue?.value }
      val resolvedPort: String? =
        port?.let { IntentFilterUtils.getResourceItem(xmlTag, it)?.resourceValue?.value }
      HostAndPort(resolvedHost ?: host, resolvedPort ?: port)
    }
  }.toSet()
}

@WorkerThread
fun getDataTagsConfig(intentFilter: IntentFilter): DataTagsConfig {
  // Blank values are removed here. Host and port come from a separate helper and are not filtered
  // this way.
  fun getNonEmptyAttributesResolvingStringReferences(attributeName: String): Set<String> =
    getDataTagAttributesResolvingStringReferences(intentFilter, attributeName).filter(String::isNotBlank).toSet()

  // The arguments are positional, so their order must match the constructors of DataTagsConfig and
  // PathsConfig.
  return DataTagsConfig(
    getNonEmptyAttributesResolvingStringReferences("scheme"),
    getHostPortPairsResolvingStringReferences(intentFilter),
    PathsConfig(
      getNonEmptyAttributesResolvingStringReferences("path"),
      getNonEmptyAttributesResolvingStringReferences("pathPrefix"),
      getNonEmptyAttributesResolvingStringReferences("pathPattern"),
      getNonEmptyAttributesResolvingStringReferences("pathAdvancedPattern"),
      getNonEmptyAttributesResolvingStringReferences("pathSuffix")),
    getNonEmptyAttributesResolvingStringReferences("mimeType"),
  )
}
