/*
 * Tests applyIntentFilterFix on the sample manifest: which outcome each kind of intent filter
 * gets, what the fix writes into the file, and the usage events it logs. The fix helper works on
 * the EDT: it resolves the manifest to an XmlFile, collects every intent-filter tag in document
 * order and fixes the tags at the given indexes. Results are read back from the file text, from
 * sample.list() check summaries and from UsageTracker.loggedEvents.
 */
package com.google.urlassistant.datalayer

import com.android.tools.analytics.UsageTracker
import com.google.urlassistant.SampleProject
import com.google.urlassistant.onEdt
import com.google.urlassistant.ui.models.applyIntentFilterFix
import com.google.urlassistant.util.IntentFilterFixOutcome
import com.google.urlassistant.util.IntentFilterFixOutcome.NEEDS_MANUAL_FIX
import com.google.urlassistant.util.IntentFilterFixOutcome.NOT_A_DEEPLINK
import com.google.urlassistant.util.IntentFilterFixOutcome.NO_FIX_NEEDED
import com.google.urlassistant.util.ManifestUtils
import com.google.wireless.android.sdk.stats.AppLinksAssistantEvent.EventSource
import com.google.wireless.android.sdk.stats.AppLinksAssistantEvent.LinksRecord
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiManager
import com.intellij.psi.xml.XmlFile
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class IntentFilterFixTest {
  /**
   * The filter list is taken once before any fix, so later indexes still point at the tags as they
   * stood at the start. The !! calls fail if the manifest file or its root tag cannot be found.
   */
  private fun SampleProject.fix(vararg indexes: Int): List<IntentFilterFixOutcome> = onEdt {
    val file = LocalFileSystem.getInstance().findFileByPath(manifest.toString())!!
    val root = (PsiManager.getInstance(project).findFile(file) as XmlFile).rootTag!!
    val filters = ManifestUtils.searchXmlTagsByName(root, "intent-filter")
    indexes.map { applyIntentFilterFix(filters[it]) }
  }

  @Test
  fun fixesOneFilter() = SampleProject().use { sample ->
    assertEquals(listOf(IntentFilterFixOutcome.FIXED), sample.fix(2))
    val text = Files.readString(sample.manifest)
    val browsable = """<category android:name="android.intent.category.BROWSABLE""""
    // The opening tag must now end with autoVerify="true" and be followed at once by the BROWSABLE
    // category, so the fix set both.
    assertTrue(Regex("""autoVerify="true">\s*$browsable""").containsMatchIn(text))
    // After the fix, the OFFERS link fails no intent-filter check.
    val offers = sample.list().links.single { it.interpretedUrlPattern == OFFERS }
    assertEquals(0, offers.appCheckSummary.totalFailedIntentFilterChecks)
  }

  @Test
  fun fixOutcomes() = SampleProject().use { sample ->
    sample.writeManifest(
      """<activity android:name=".A">
        <intent-filter><action android:name="android.intent.action.MAIN"/></intent-filter>
        <intent-filter><data android:scheme="https" android:host="a.example.com" android:mimeType="image/*"/>
        </intent-filter>
        <intent-filter android:autoVerify="true">$VIEW_DEFAULT_BROWSABLE<data android:scheme="app" android:host="a"/>
        </intent-filter>
        <intent-filter><data android:scheme="https" android:host="a.example.com" android:path="x"/></intent-filter>
        <intent-filter android:priority="high">$VIEW_DEFAULT_BROWSABLE<data android:scheme="app"/></intent-filter>
        <intent-filter>$VIEW_DEFAULT_BROWSABLE<data android:scheme="https" android:host="b.example.com"/>
          <data android:scheme="app"/></intent-filter></activity>"""
    )
    val before = Files.readString(sample.manifest)
    // A filter with only MAIN and one with a mimeType are not deep links, and a complete
    // custom-scheme filter needs nothing. None of them touches the file.
    assertEquals(listOf(NOT_A_DEEPLINK, NOT_A_DEEPLINK, NO_FIX_NEEDED), sample.fix(0, 1, 2))
    assertEquals(before, Files.readString(sample.manifest))
    // Issues needing the developer leave NEEDS_MANUAL_FIX, but what is missing is still added.
    assertEquals(listOf(NEEDS_MANUAL_FIX, NEEDS_MANUAL_FIX, NEEDS_MANUAL_FIX), sample.fix(3, 4, 5))
    // The checks left failing are the ones the fix cannot settle: a path without a leading slash,
    // a non-numeric priority, and autoVerify on a filter that mixes https with a custom scheme.
    val failed = sample.list().links.associate { it.interpretedUrlPattern to it.failedChecks() }
    assertEquals(listOf("PROPERLY_FORMED_PATH"), failed["https://a.example.com/x"])
    assertEquals(listOf("PRIORITY"), failed["app:///.*"])
    assertEquals(listOf("AUTO_VERIFY"), failed["https://b.example.com/.*"])
  }

  @Test
  fun usageEvents() = SampleProject().use { sample ->
    UsageTracker.clear()
    sample.list()
    sample.giveConsent()
    sample.list()
    // Each list call logs one validation event, and its consent flag follows giveConsent.
    assertEquals(listOf(false, true), UsageTracker.loggedEvents.map { it.validationSummary.dalApisConsented })
    assertTrue(UsageTracker.loggedEvents.all { it.eventSource == EventSource.VALIDATION })
    UsageTracker.clear()
    // Two filters are fixed, but a single event is logged, recording the scheme, host and path of
    // the repaired deals.example.com filter.
    sample.fix(1, 2)
    val record = UsageTracker.loggedEvents.single().linksRecord
    assertEquals(LinksRecord.InteractionType.BROKEN_LINK_AUTO_FIXED, record.interactionType)
    assertEquals(
      listOf(listOf("https"), listOf("deals.example.com"), listOf("/offers"), listOf(LinksRecord.PathType.PATH)),
      listOf(record.schemeList, record.hostList, record.pathList, record.pathTypeList),
    )
  }
}
