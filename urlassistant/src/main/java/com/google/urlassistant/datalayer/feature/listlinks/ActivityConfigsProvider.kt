/*
 * For each activity and then each activity alias in the manifest's application element, pairs its
 * intent filters with an ActivityConfig that carries the given app id; activities precede aliases
 * in the result.
 */
package com.google.urlassistant.datalayer.feature.listlinks

import com.google.urlassistant.datalayer.model.intentfilter.ActivityConfig
import org.jetbrains.android.dom.manifest.Manifest
import org.jetbrains.android.dom.manifest.IntentFilter

internal class ActivityConfigsProvider(
    private val manifest: Manifest,
    private val appId: String
) : () -> List<Pair<List<IntentFilter>, ActivityConfig>> {

  /**
   * A missing name becomes an empty string. A missing exported attribute reads as false and a
   * missing enabled attribute as true. Any present value other than a case-insensitive "true"
   * parses as false, so enabled="yes" disables the activity.
   */
  override fun invoke(): List<Pair<List<IntentFilter>, ActivityConfig>> {
    return manifest.application.activities.map { activity ->
      activity.intentFilters to
          ActivityConfig(
              activityName = activity.activityClass.rawText ?: "",
              exported = activity.exported.stringValue?.toBoolean() ?: false,
              enabled = activity.enabled.stringValue?.toBoolean() ?: true,
              applicationId = appId)
    } +
        manifest.application.activityAliases.map { activityAlias ->
          activityAlias.intentFilters to
              ActivityConfig(
                  activityName = activityAlias.name.value ?: "",
                  exported = activityAlias.exported.stringValue?.toBoolean() ?: false,
                  enabled = activityAlias.enabled.stringValue?.toBoolean() ?: true,
                  applicationId = appId)
        }
  }
}
