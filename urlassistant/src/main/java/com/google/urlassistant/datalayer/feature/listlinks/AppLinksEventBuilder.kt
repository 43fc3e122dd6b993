/*
 * Fills an analytics event builder as a completed validation event and returns the builder for
 * further chaining.
 */
package com.google.urlassistant.datalayer.feature.listlinks

import com.google.urlassistant.datalayer.db.DalApisConsentStore
import com.google.wireless.android.sdk.stats.AppLinksAssistantEvent
import com.intellij.openapi.project.Project

internal class AppLinksEventBuilder(private val project: Project) :
    (AppLinksAssistantEvent.Builder) -> AppLinksAssistantEvent.Builder {

  override fun invoke(builder: AppLinksAssistantEvent.Builder): AppLinksAssistantEvent.Builder {
    // The consent flag is read from the project's consent store on each invoke, so the summary
    // reflects the setting at event time, not at construction.
    return builder.setEventSource(AppLinksAssistantEvent.EventSource.VALIDATION)
        .setEventState(AppLinksAssistantEvent.EventState.COMPLETED)
        .setValidationSummary(
            AppLinksAssistantEvent.ValidationSummary.newBuilder()
                .setDalApisConsented(DalApisConsentStore.getInstance(project).isConsented))
  }
}
