package com.google.urlassistant.ui.models

import com.google.urlassistant.util.IntentFilterFixOutcome
import com.google.urlassistant.util.IntentFilterUtils
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.psi.xml.XmlTag

/**
 * Fixes one intent filter of a manifest in a single undoable write command and returns the
 * outcome. Runs on the UI thread.
 */
fun applyIntentFilterFix(intentFilterTag: XmlTag): IntentFilterFixOutcome {
  var intentFilterFixOutcome = IntentFilterFixOutcome.NOT_A_DEEPLINK
  WriteCommandAction.runWriteCommandAction(
    intentFilterTag.project,
    "App Link Assistant Fix",
    "AppLinkAssistantFix",
    { intentFilterFixOutcome = IntentFilterUtils.fixSingleDeepLinkIntentFilter(intentFilterTag, null) },
  )
  return intentFilterFixOutcome
}
