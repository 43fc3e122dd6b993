// Stand-in for the IDE's agent framework: an agent that answers a prompt with a stream of content.
// Each `run` form has a default body, so an agent overrides the form it uses; the chat stand-in calls the
// form with a thinking config, which by default hands on to the 4-argument form.
package com.google.aiplugin.agents

import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.ThinkingConfig
import com.android.tools.idea.studiobot.prompts.Prompt
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

interface Agent {
  val isEnabled: Boolean

  suspend fun run(context: InvocationContext, model: Model, prompt: Prompt, runConfig: RunConfig): Flow<Content> =
    emptyFlow()

  suspend fun run(
    context: InvocationContext,
    model: Model,
    prompt: Prompt,
    runConfig: RunConfig,
    thinkingConfig: ThinkingConfig,
  ): Flow<Content> = run(context, model, prompt, runConfig)
}

/** What an agent run is part of. */
class InvocationContext(val project: Project)
