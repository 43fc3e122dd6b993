// Stand-in for the IDE's agent framework: settings of an agent run (retries per failure kind; the stand-in
// model never fails, so they are only kept).
package com.google.aiplugin.agents

import com.android.tools.idea.studiobot.Status

class RunConfig(private val retryConfigs: Map<Status, RetryConfig> = emptyMap()) {
  /** A copy with other retry settings; callers name the parameter either way. */
  fun copy(
    retryConfigs: Map<Status, RetryConfig> = this.retryConfigs,
    retryConfig: Map<Status, RetryConfig> = retryConfigs,
  ): RunConfig = RunConfig(retryConfig)
}

/** Retry a failed model call up to [retry] times. */
class RetryConfig(val retry: Int)
