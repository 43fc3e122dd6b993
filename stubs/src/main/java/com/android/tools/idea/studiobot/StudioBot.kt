// Stand-in for the IDE's AI assistant: whether Gemini is available (enabled and signed in). Follows the
// setting `stubs.gemini.available` (default true), read on each call so tests may change it.
package com.android.tools.idea.studiobot

class StudioBot private constructor() {
  fun isAvailable(): Boolean = System.getProperty("stubs.gemini.available", "true").toBoolean()

  companion object {
    private val instance = StudioBot()

    @JvmStatic
    fun getInstance(): StudioBot = instance
  }
}
