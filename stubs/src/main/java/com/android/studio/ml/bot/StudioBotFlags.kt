// Stand-in for the IDE's AI assistant: its feature flags. Each reads the system property
// `stubs.flag.<name>` on every call, else its default.
package com.android.studio.ml.bot

class StudioBotFlags private constructor() {
  /** Property `stubs.flag.isV2UiEnabled`, default false. */
  val isV2UiEnabled: Boolean
    get() = System.getProperty("stubs.flag.isV2UiEnabled")?.toBoolean() ?: false

  companion object {
    @JvmStatic
    val instance = StudioBotFlags()
  }
}
