package com.google.urlassistant.ui

import com.android.studio.ml.bot.BotToolWindowService
import com.android.tools.idea.studiobot.StudioBot
import com.google.urlassistant.ActivityData
import com.google.urlassistant.agent.DeepLinkLogicAgent
import com.intellij.openapi.project.Project

fun addDeepLinkLogicUsingGemini(
  project: Project,
  selectedActivityData: ActivityData,
  exampleUrl: String,
) {
  val studioBot = StudioBot.getInstance()
  // When the bot is unavailable this returns silently, without telling the caller or creating the
  // agent.
  if (!studioBot.isAvailable()) {
    return
  }
  val botService = BotToolWindowService.getInstance(project)
  val agent = DeepLinkLogicAgent(selectedActivityData, exampleUrl)
  // A null activityClass is rendered as the text "null" in this prompt.
  botService.runAgent(
    agent,
    "Generate deep link logic to handle URLs like '$exampleUrl' for ${selectedActivityData.activityClass?.name}",
  )
}
