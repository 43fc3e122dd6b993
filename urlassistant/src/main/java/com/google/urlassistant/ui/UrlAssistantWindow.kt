package com.google.urlassistant.ui

import com.google.urlassistant.ActivityData
import com.google.urlassistant.DeepLinks
import com.google.urlassistant.Order
import com.google.urlassistant.PathData
import com.intellij.psi.xml.XmlTag

/** A window that can rewrite an activity's intent filters while the deep links are loaded. */
interface UrlAssistantWindow {
  /**
   * Splits the intent filter of [activityTag] that declares several URLs ([urlList]) or paths
   * ([pathDataSet]) into one filter per link, and adds each new link to [deepLinksInActivity].
   * Returns true when the new filters were written, so the caller may delete the old one.
   */
  fun refactorIntentFilters(
    order: Order,
    activityData: ActivityData,
    activityTag: XmlTag,
    urlList: List<String>,
    pathDataSet: MutableSet<PathData>,
    deepLinksInActivity: MutableList<DeepLinks.DeepLink>,
  ): Boolean
}
