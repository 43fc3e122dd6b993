// Stand-in for the IDE's agent SDK: the models the user may run. The stand-in offers one model (see
// com.android.tools.idea.studiobot.Model) while Gemini is available, none otherwise.
package com.google.studiobot.agentsdk.models

import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.StudioBot

object ModelApiProvider {
  @JvmStatic
  fun getModels(): List<Model> = if (StudioBot.getInstance().isAvailable()) listOf(Model.STAND_IN) else emptyList()

  @JvmStatic
  fun findModel(id: String): Model? = getModels().firstOrNull { it.id == id }
}
