package com.google.urlassistant.agent.tools

import kotlinx.serialization.Serializable

/** Arguments of the `launch_app_via_url` tool. */
@Serializable
data class LaunchAppViaUrlArgs(
  val packageName: String,
  val activityName: String,
  val url: String,
)
