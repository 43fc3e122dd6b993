// Stand-in for the IDE's AI assistant: the active model provider and its sign-in state. The provider is
// Ready while Gemini is available (setting `stubs.gemini.available`, see StudioBot), else NotSignedIn; the
// flow checks the setting every 200 ms, so a test may sign in by changing it.
package com.android.studio.ml

import com.android.tools.idea.studiobot.StudioBot
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

class ModelProvider(val state: State) {
  sealed class State {
    data object Ready : State()
    data object NotSignedIn : State()
  }
}

class ActiveModelProvider private constructor() {
  val modelProvider: Flow<ModelProvider?> = flow {
    while (true) {
      emit(if (StudioBot.getInstance().isAvailable()) ModelProvider.State.Ready else ModelProvider.State.NotSignedIn)
      delay(200)
    }
  }.distinctUntilChanged().map { ModelProvider(it) }

  companion object {
    private val instance = ActiveModelProvider()

    @JvmStatic
    fun getInstance(): ActiveModelProvider = instance
  }
}
