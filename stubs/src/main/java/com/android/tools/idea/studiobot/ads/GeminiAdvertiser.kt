// Stand-in for the IDE's AI assistant: the offer to enable Gemini for a feature. The stand-in shows no dialog:
// it records each offer and answers per the setting `stubs.gemini.advertiser.accept` (default true). Accepting
// enables Gemini and signs the user in: `stubs.gemini.available` becomes true; a declined offer changes nothing.
package com.android.tools.idea.studiobot.ads

import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

enum class GeminiFeature { GENERIC }

interface GeminiAdvertiser {
  /** Answers whether the user accepted the offer. */
  fun advertise(project: Project, feature: GeminiFeature, dialogInfo: DialogInfo): Boolean

  data class DialogInfo(val message: String)
}

/** Project service (`project.service<GeminiAdvertiserService>()`); [advertisements] lists the offers made. */
class GeminiAdvertiserService(private val project: Project) : GeminiAdvertiser {
  class Advertisement(val dialogInfo: GeminiAdvertiser.DialogInfo, val accepted: Boolean)

  val advertisements = CopyOnWriteArrayList<Advertisement>()

  override fun advertise(project: Project, feature: GeminiFeature, dialogInfo: GeminiAdvertiser.DialogInfo): Boolean {
    val accepted = System.getProperty("stubs.gemini.advertiser.accept", "true").toBoolean()
    advertisements += Advertisement(dialogInfo, accepted)
    if (accepted) System.setProperty("stubs.gemini.available", "true")
    return accepted
  }
}
