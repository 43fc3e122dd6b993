// Stand-in for the IDE's AI assistant: settings for one model generation.
package com.android.tools.idea.studiobot

open class GenerationConfig {
  companion object {
    fun defaultForAgent(): GenerationConfig = GenerationConfig()
  }
}

/** Agents pass their thinking settings where generation settings are expected. */
typealias ThinkingConfig = GenerationConfig
