/*
 * Tests loadProjectDeepLinks on the sample project: which intent filters turn into deep links, and
 * how a filter holding several links is passed to a UrlAssistantWindow to be split. The loader
 * returns module and DeepLinks pairs. The local deepLinks helper expects exactly one module and
 * returns its links, optionally passing a window to the loader.
 */
package com.google.urlassistant.datalayer

import com.google.urlassistant.ActivityData
import com.google.urlassistant.DeepLinks
import com.google.urlassistant.Order
import com.google.urlassistant.PathData
import com.google.urlassistant.PathType
import com.google.urlassistant.SampleProject
import com.google.urlassistant.ui.UrlAssistantWindow
import com.google.urlassistant.util.loadProjectDeepLinks
import com.intellij.psi.xml.XmlTag
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

class DeepLinkLoaderTest {
  /**
   * single() throws if the sample has more than one module.
   */
  private fun SampleProject.deepLinks(window: UrlAssistantWindow? = null) =
    runBlocking { loadProjectDeepLinks(project, window) }.single().second.deepLinkList

  @Test
  fun loadsDeepLinks() = SampleProject().use { sample ->
    // Only filters that are valid deep links with a web scheme and a host load.
    val (module, deepLinks) = runBlocking { loadProjectDeepLinks(sample.project) }.single()
    val link = deepLinks.deepLinkList.single()
    assertEquals("app" to ".ProductActivity", module.name to link.activityData.activityName)
    assertEquals(PathData(PathType.PathPrefix, "/product"), link.pathData)
  }

  @Test
  fun windowSplitsFilterWithSeveralLinks() = SampleProject().use { sample ->
    sample.writeManifest(
      """<activity android:name=".M"><intent-filter>$VIEW_DEFAULT_BROWSABLE
        <data android:scheme="https" android:host="m.example.com" android:path="/a"/><data android:path="/b"/>
      </intent-filter></activity>"""
    )
    // Without a window, one filter whose two data tags carry /a and /b gives two links.
    assertEquals(listOf("/a", "/b"), sample.deepLinks().map { it.pathData.pathValue })
    var call: Pair<List<String>, List<String>>? = null
    // The window records the URLs and path data it is handed, and its true result reports the
    // filter as refactored.
    val window = object : UrlAssistantWindow {
      override fun refactorIntentFilters(
        order: Order, activityData: ActivityData, activityTag: XmlTag, urlList: List<String>,
        pathDataSet: MutableSet<PathData>, deepLinksInActivity: MutableList<DeepLinks.DeepLink>,
      ): Boolean {
        call = urlList to pathDataSet.map { it.pathValue }
        return true
      }
    }
    // Once the window has refactored the filter, the loader returns no links for it. The window
    // got the scheme and host URL once, along with both paths.
    assertEquals(emptyList<DeepLinks.DeepLink>(), sample.deepLinks(window))
    assertEquals(listOf("https://m.example.com") to listOf("/a", "/b"), call)
    // The window wrote the new filters, so the old one is gone from the manifest.
    assertFalse(Files.readString(sample.manifest).contains("intent-filter"))
  }
}
