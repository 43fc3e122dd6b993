// Stand-in for the IDE's agent framework: an agent driven by the model, with tools and sub-agents it may
// call. The stand-in model calls no tools, so a run yields the model's one text reply.
package com.google.aiplugin.agents

import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.ThinkingConfig
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.studiobot.agentsdk.models.ModelApiProvider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

@Suppress("UNUSED_PARAMETER")
class LlmAgent(
  tools: Collection<Tool<*>> = emptySet(),
  extraTools: Collection<Tool<*>> = emptySet(),
  subAgents: Set<AgentTool<*>> = emptySet(),
  showProgress: Boolean = true,
  isInteractive: Boolean = true,
  managesOwnPromptHistory: Boolean = false,
) : Agent {
  override val isEnabled: Boolean = true

  /** Runs with the first available model and default settings. */
  suspend fun run(context: InvocationContext, prompt: Prompt): Flow<Content> {
    val model = ModelApiProvider.getModels().firstOrNull()
      ?: return flowOf(Content.TextContent("Gemini is not available: no model to run the agent with."))
    return run(context, model, prompt, RunConfig())
  }

  override suspend fun run(context: InvocationContext, model: Model, prompt: Prompt, runConfig: RunConfig): Flow<Content> =
    run(context, model, prompt, runConfig, GenerationConfig.defaultForAgent())

  override suspend fun run(
    context: InvocationContext,
    model: Model,
    prompt: Prompt,
    runConfig: RunConfig,
    thinkingConfig: ThinkingConfig,
  ): Flow<Content> = model.generateContent(prompt)
}
