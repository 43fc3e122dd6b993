// Stand-in for the IDE's AI assistant: the prompt builder of a project.
package com.android.tools.idea.studiobot.prompts.impl

import com.android.tools.idea.studiobot.AiExcludeException
import com.android.tools.idea.studiobot.aiExcludedFiles
import com.android.tools.idea.studiobot.prompts.MessageBuilder
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.PromptBuilder
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class PromptBuilderImpl(private val project: Project) : PromptBuilder {
  private val messages = mutableListOf<Prompt.Message>()

  override fun userMessage(block: MessageBuilder.() -> Unit) {
    val chunks = mutableListOf<Prompt.Chunk>()
    object : MessageBuilder {
      override fun text(text: String, filesUsed: List<VirtualFile>) {
        val excluded = aiExcludedFiles(project, filesUsed)
        if (excluded.isNotEmpty()) throw AiExcludeException(excluded)
        chunks += Prompt.TextChunk(text, filesUsed.toList())
      }
    }.block()
    messages += Prompt.UserMessage(chunks)
  }

  override fun build(): Prompt = Prompt(messages.toList())
}
