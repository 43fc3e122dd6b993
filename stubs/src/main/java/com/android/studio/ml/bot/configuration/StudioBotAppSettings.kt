// Stand-in for the IDE's AI assistant: its application settings (the chat model chosen by the user; none
// by default, so the first available model is used).
package com.android.studio.ml.bot.configuration

import kotlinx.coroutines.flow.MutableStateFlow

class StudioBotAppSettings private constructor() {
  val chatModelId: MutableStateFlow<String?> = MutableStateFlow(null)

  companion object {
    private val instance = StudioBotAppSettings()

    @JvmStatic
    fun getInstance(): StudioBotAppSettings = instance
  }
}
