/*
 * Collects the http and https deep links that Android manifests declare in activity intent
 * filters. loadProjectDeepLinks switches to the UI thread and walks each Android facet's manifest
 * files. It loads each file as a Manifest element and passes it to loadDeepLinks, dropping any
 * manifest that returns null. loadDeepLinks gathers schemes, hosts with ports, MIME types and
 * paths from every data tag of a filter, builds URLs from them and records one DeepLink per URL
 * and path pair. When a window is given and a filter yields several URLs or paths, the window is
 * asked to split the filter; if it succeeds, the filter is deleted and the manifest is reformatted
 * once at the end.
 */
package com.google.urlassistant.util

import com.android.SdkConstants
import com.android.tools.idea.projectsystem.getAndroidFacets
import com.android.tools.idea.projectsystem.getManifestFiles
import com.google.common.collect.Sets
import com.google.urlassistant.ActivityData
import com.google.urlassistant.DeepLinkInetAddress
import com.google.urlassistant.DeepLinks
import com.google.urlassistant.Order
import com.google.urlassistant.PathData
import com.google.urlassistant.PathType
import com.google.urlassistant.ui.UrlAssistantWindow
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.codeStyle.CodeStyleManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.android.dom.manifest.Manifest
import org.jetbrains.android.util.AndroidUtils

/**
 * Returns null when the manifest or its tag is missing, when there is no application tag, or when
 * it finds neither deep links nor activities.
 */
private suspend fun Manifest?.loadDeepLinks(
  module: Module,
  urlAssistantWindow: UrlAssistantWindow?
): Pair<Module, DeepLinks>? {
  val deepLinks = DeepLinks()

  if (this == null || xmlTag == null) {
    return null
  }

  // Set when any filter is split and deleted, so that the manifest is reformatted once at the end
  // rather than after every deletion.
  var refactorHappened = false
  val applications =
    ManifestUtils.searchXmlTagsByName(
      this.xmlTag!!,
      "application"
    )
  if (applications.isEmpty()) {
    return null
  }

  // Decides whether the collected links are sorted by their order value before they are stored.
  val showOrder = Order.isSupportedFor(module.project)

  var isErrorDialogShown = false // Do not spam with errors
  // Holds links from all activities, not just one, and is also passed to the window when it splits
  // a filter.
  val deepLinksInActivity: MutableList<DeepLinks.DeepLink> = mutableListOf()
  // Only the first application tag is searched for activities.
  val activities =
    ManifestUtils.searchXmlTagsByName(applications[0], "activity")

  for (activity in activities) {
    val activityName = activity.getAttributeValue("name",
                                                  SdkConstants.ANDROID_URI)

    // Skip activities without a name, reporting only the first one
    if (activityName == null) {
      if (!isErrorDialogShown) {
        Messages.showMessageDialog(module.project,
                                   UrlAssistantBundle.message("manifest.parsing.error"),
                                   UrlAssistantBundle.message("dialog.error.title"),
                                   null
        )
        isErrorDialogShown = true
      }
      continue
    }

    val intentFilters =
      ManifestUtils.searchXmlTagsByName(activity,
                                        "intent-filter")
    for (intentFilter in intentFilters) {
      // Filters that fail isValidDeepLink add no links.
      if (!ManifestUtils.isValidDeepLink(intentFilter)) {
        continue
      }
      // Linked sets keep the declaration order and drop duplicates; for example, two data tags
      // that both declare scheme "https" give one scheme.
      val schemes: MutableSet<String?> = Sets.newLinkedHashSet()
      val hosts: MutableSet<DeepLinkInetAddress> =
        Sets.newLinkedHashSet()
      val mimeTypes: MutableSet<String?> = Sets.newLinkedHashSet()
      val pathDataSet: MutableSet<PathData> =
        Sets.newLinkedHashSet()

      val orderValue =
        intentFilter.getAttributeValue("order",
                                       SdkConstants.ANDROID_URI)
      // A missing or non-numeric order such as "high" becomes null rather than failing the whole
      // load.
      val orderInteger: Int? =
        try {
          Integer.valueOf(orderValue)
        }
        catch (ex: NumberFormatException) {
          null
        }
        catch (ex: NullPointerException) {
          null
        }
      val order = Order(orderInteger)

      val dataList =
        ManifestUtils.searchXmlTagsByName(intentFilter,
                                          "data")
      // Host and port are read per data tag, and attributes outside the Android namespace are
      // ignored.
      for (data in dataList) {
        val xmlAttributes = data.attributes
        var host: String? = null
        var port: String? = null
        for (xmlAttribute in xmlAttributes) {
          if (SdkConstants.ANDROID_URI == xmlAttribute.namespace) {
            val attributeName = xmlAttribute.localName
            val attributeValue = xmlAttribute.value
            when (attributeName) {
              "mimeType" -> mimeTypes.add(attributeValue)
              "scheme" -> schemes.add(attributeValue)
              "host" -> host = attributeValue
              "path" -> pathDataSet.add(PathData(PathType.Path,
                                                 attributeValue))
              "port" -> port = attributeValue
              "pathPrefix" -> pathDataSet.add(
                PathData(PathType.PathPrefix, attributeValue))
              "pathSuffix" -> pathDataSet.add(
                PathData(PathType.PathSuffix, attributeValue))
              "pathAdvancedPattern" -> pathDataSet.add(
                PathData(PathType.PathAdvancedPattern, attributeValue))
              "pathPattern" -> pathDataSet.add(
                PathData(PathType.PathPattern, attributeValue))
            }
          }
        }
        // A port declared in a data tag without a host is discarded, because a host entry is only
        // added when the host is non-empty.
        if (StringUtil.isNotEmpty(host)) {
          hosts.add(DeepLinkInetAddress(host!!, port))
        }
      }

      // Only http/https schemes are supported
      if (
        !hosts.isEmpty()
        && (schemes.contains("http") || schemes.contains("https"))
      ) {
        // Without any path attribute, an empty Path is added so that each URL still produces one
        // DeepLink.
        if (pathDataSet.isEmpty()) {
          pathDataSet.add(PathData(PathType.Path, ""))
        }

        // Null schemes and MIME types are dropped before the URLs are built.
        val urlList = DeepLinkUtils.buildUrlList(schemes.filterNotNull().toSet(), hosts, mimeTypes.filterNotNull().toMutableSet())

        // For example, one URL with both a path "/a" and a pathPrefix "/b" gives two paths and
        // goes to the window. Without a window, every combination is recorded instead.
        if (urlAssistantWindow != null && (urlList.size > 1 || pathDataSet.size > 1)) {
          val refactorIntentFilterResult = urlAssistantWindow.refactorIntentFilters(
            order,
            ActivityData(module, activityName, null, null),
            activity,
            urlList,
            pathDataSet,
            deepLinksInActivity
          )

          // The filter is deleted only if the window reports success; otherwise it stays in the
          // manifest.
          if (refactorIntentFilterResult) {
            refactorHappened = true
            WriteCommandAction.writeCommandAction(module.project)
              .run<Throwable> { intentFilter.delete() }
          }
          // Either way, a filter handed to the window adds no links here.
          continue
        }

        // Records the cross product: for example, 2 URLs and 3 paths give 6 DeepLinks, each
        // pointing at this intent filter.
        urlList.forEach { url ->
          pathDataSet.forEach { pathData ->
            deepLinksInActivity.add(
              DeepLinks.DeepLink(
                order,
                ActivityData(module, activityName, intentFilter, null),
                url,
                pathData
              )
            )
          }
        }
      }
    }
  }

  if (showOrder) {
    // sortBy is stable, so links with equal order values keep their manifest order.
    deepLinksInActivity.sortBy { it.order.intValue }
  }
  deepLinks.addDeepLinks(deepLinksInActivity)

  if (refactorHappened && xmlElement != null) {
    WriteCommandAction.writeCommandAction(module.project).run<Throwable> {
      CodeStyleManager.getInstance(module.project).reformat(xmlElement!!)
    }
  }

  // A manifest that has activities but no deep links still returns a pair with an empty list. The
  // activity list is read inside a read action.
  if (deepLinks.deepLinkList.isEmpty() && readAction { this.application.activities }.isEmpty()) {
    return null
  }

  return Pair(module, deepLinks)
}

/**
 * Loads the deep links of every module's manifests, one entry per manifest that has any. With a
 * window given, filters declaring several URLs or paths are split up through it instead. Runs on
 * the UI thread, as it may show a dialog and edit the manifests.
 */
suspend fun loadProjectDeepLinks(
  project: Project,
  urlAssistantWindow: UrlAssistantWindow? = null,
): List<Pair<Module, DeepLinks>> =
  withContext(Dispatchers.EDT) {
    // Manifests for which loadDeepLinks returns null are dropped by mapNotNull, and the lists of
    // all facets are joined into one list.
    project.getAndroidFacets().flatMap { facet ->
      getManifestFiles(facet).mapNotNull { manifestFile ->
        AndroidUtils.loadDomElement(facet.module, manifestFile, Manifest::class.java)
          .loadDeepLinks(facet.module, urlAssistantWindow)
      }
    }
  }
