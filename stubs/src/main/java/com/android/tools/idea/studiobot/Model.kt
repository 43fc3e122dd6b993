// Stand-in for the IDE's AI assistant: a language model. The stand-in model answers each prompt with one
// text reply that quotes the prompt's last user message; it never calls a tool.
package com.android.tools.idea.studiobot

import com.android.tools.idea.studiobot.prompts.Prompt
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

class Model private constructor(val id: String, private val displayName: String) {
  /** Answers [prompt]: one [Content.TextContent] quoting its last user message. */
  fun generateContent(prompt: Prompt): Flow<Content> {
    val lastUserText = prompt.messages.lastOrNull { it is Prompt.UserMessage }
      ?.chunks?.filterIsInstance<Prompt.TextChunk>()?.joinToString("") { it.text }
      .orEmpty()
    val quoted = lastUserText.trim().lines().joinToString("\n") { "> $it" }
    return flowOf(Content.TextContent("$displayName received your message:\n$quoted"))
  }

  companion object {
    /** The one model the stand-in offers (see ModelApiProvider). */
    internal val STAND_IN = Model("gemini-stand-in", "Gemini (stand-in)")
  }
}
