package com.google.urlassistant.util

import com.android.SdkConstants
import com.android.ide.common.resources.ResourceItem
import com.android.resources.ResourceNamespace
import com.android.resources.ResourceType
import com.android.tools.idea.res.StudioResourceRepositoryManager
import com.google.urlassistant.PathData
import com.google.urlassistant.PathType
import com.google.urlassistant.datalayer.feature.isNullOrNumeric
import com.google.urlassistant.datalayer.feature.isValidPort
import com.google.urlassistant.datalayer.feature.isWebScheme
import com.google.urlassistant.datalayer.feature.listlinks.AutoVerifyAttributeProvider
import com.google.urlassistant.datalayer.feature.listlinks.OrderAttributeProvider
import com.google.urlassistant.datalayer.feature.listlinks.PriorityAttributeProvider
import com.google.urlassistant.datalayer.model.HostAndPort
import com.google.wireless.android.sdk.stats.AppLinksAssistantEvent.EventSource
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.psi.xml.XmlTag
import org.jetbrains.android.facet.AndroidFacet

/** What fixing one intent filter did. */
enum class IntentFilterFixOutcome {
  /** The filter declares no link, so it was left alone. */
  NOT_A_DEEPLINK,
  /** The filter had no issue. */
  NO_FIX_NEEDED,
  /** Every issue of the filter was fixed. */
  FIXED,
  /** Some issue is left that only the developer can fix (anything missing was still added). */
  NEEDS_MANUAL_FIX,
}

object IntentFilterUtils {
  private const val ACTION_VIEW = "android.intent.action.VIEW"
  private const val CATEGORY_DEFAULT = "android.intent.category.DEFAULT"
  private const val CATEGORY_BROWSABLE = "android.intent.category.BROWSABLE"
  private val STRING_REFERENCE = Regex("""^@string/([A-Za-z0-9_.]+)$""")

  /** The string resource that [value] refers to ("@string/name"), looked up in the module of [xmlTag]. */
  fun getResourceItem(xmlTag: XmlTag, value: String): ResourceItem? {
    val name = STRING_REFERENCE.find(value.trim())?.groupValues?.get(1) ?: return null
    val module = ModuleUtilCore.findModuleForPsiElement(xmlTag) ?: return null
    val facet = AndroidFacet.getInstance(module) ?: return null
    return StudioResourceRepositoryManager.getInstance(facet)
      .appResources
      .getResources(ResourceNamespace.RES_AUTO, ResourceType.STRING, name)
      .firstOrNull()
  }

  /**
   * Adds what the link's intent filter lacks: the VIEW action, the DEFAULT and BROWSABLE categories
   * and, for web hosts, autoVerify="true". Must run in a write command. Issues it cannot fix (no
   * scheme, a web scheme or path without a host, a malformed path, port, order or priority, web and
   * custom schemes mixed under autoVerify) give [IntentFilterFixOutcome.NEEDS_MANUAL_FIX].
   */
  fun fixSingleDeepLinkIntentFilter(intentFilter: XmlTag, eventSource: EventSource?): IntentFilterFixOutcome {
    val dataTags = intentFilter.findSubTags("data")
    fun values(attributeName: String): Set<String> =
      dataTags
        .mapNotNull { data ->
          data.getAttributeValue(attributeName, SdkConstants.ANDROID_URI)?.let { value ->
            getResourceItem(data, value)?.resourceValue?.value ?: value
          }
        }
        .filter(String::isNotBlank)
        .toSet()

    val schemes = values("scheme")
    val hostAndPorts =
      dataTags
        .map { data ->
          HostAndPort(
            data.getAttributeValue("host", SdkConstants.ANDROID_URI)?.let { getResourceItem(data, it)?.resourceValue?.value ?: it },
            data.getAttributeValue("port", SdkConstants.ANDROID_URI)?.let { getResourceItem(data, it)?.resourceValue?.value ?: it },
          )
        }
        .filter { it.host != null || it.port != null }
        .toSet()
    val pathDataSet =
      listOf(
          "path" to PathType.Path,
          "pathPrefix" to PathType.PathPrefix,
          "pathPattern" to PathType.PathPattern,
          "pathAdvancedPattern" to PathType.PathAdvancedPattern,
          "pathSuffix" to PathType.PathSuffix,
        )
        .flatMap { (attributeName, pathType) -> values(attributeName).map { PathData(pathType, it) } }
        .toSet()
    if (values("mimeType").isNotEmpty() || (schemes.isEmpty() && hostAndPorts.isEmpty() && pathDataSet.isEmpty())) {
      return IntentFilterFixOutcome.NOT_A_DEEPLINK
    }

    val hasHost = hostAndPorts.any { it.host != null }
    val hasWebScheme = schemes.any { it.isWebScheme() }
    val needsManualFix =
      schemes.isEmpty() ||
        (hasWebScheme && !hasHost) ||
        (pathDataSet.isNotEmpty() && hostAndPorts.isEmpty()) ||
        hostAndPorts.any { !isValidPort(it.port) } ||
        pathDataSet.any { (pathType, value) ->
          when (pathType) {
            PathType.Path, PathType.PathPrefix -> !value.startsWith("/")
            PathType.PathPattern -> !value.startsWith("/") && !value.startsWith(".*")
            else -> false
          }
        } ||
        !OrderAttributeProvider(intentFilter)().isNullOrNumeric() ||
        !PriorityAttributeProvider(intentFilter)().isNullOrNumeric() ||
        (hasWebScheme && hasHost && !schemes.all { it.isWebScheme() })

    fun names(tagName: String): List<String?> =
      intentFilter.findSubTags(tagName).map { it.getAttributeValue("name", SdkConstants.ANDROID_URI) }
    val actions = names("action")
    val categories = names("category")
    var changed = false
    // Each tag is added first, so the result reads: action, DEFAULT, BROWSABLE, then what was there.
    for ((tagName, name, present) in
      listOf(
        Triple("category", CATEGORY_BROWSABLE, CATEGORY_BROWSABLE in categories),
        Triple("category", CATEGORY_DEFAULT, CATEGORY_DEFAULT in categories),
        Triple("action", ACTION_VIEW, ACTION_VIEW in actions),
      )) {
      if (!present) {
        intentFilter
          .addSubTag(intentFilter.createChildTag(tagName, "", null, false), true)
          .setAttribute("name", SdkConstants.ANDROID_URI, name)
        changed = true
      }
    }
    if (hasWebScheme && hasHost && AutoVerifyAttributeProvider(intentFilter)() != true) {
      intentFilter.setAttribute("autoVerify", SdkConstants.ANDROID_URI, "true")
      changed = true
    }

    if (changed) {
      UsageTrackerUtils.log(
        intentFilter.project,
        FixSingleDeepLinkIntentFilterEvent(eventSource, schemes, hostAndPorts, pathDataSet),
      )
    }
    return when {
      needsManualFix -> IntentFilterFixOutcome.NEEDS_MANUAL_FIX
      changed -> IntentFilterFixOutcome.FIXED
      else -> IntentFilterFixOutcome.NO_FIX_NEEDED
    }
  }
}
