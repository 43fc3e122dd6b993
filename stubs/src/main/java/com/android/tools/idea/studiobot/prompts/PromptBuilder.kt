// Stand-in for the IDE's AI assistant: building prompts (`buildPrompt { userMessage { text(…) } }`) and
// joining them.
package com.android.tools.idea.studiobot.prompts

import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface PromptBuilder {
  fun userMessage(block: MessageBuilder.() -> Unit)

  fun build(): Prompt
}

interface MessageBuilder {
  /** Adds [text], taken from [filesUsed]; throws AiExcludeException when `.aiexclude` names one of them. */
  fun text(text: String, filesUsed: List<VirtualFile>)
}

fun buildPrompt(project: Project, block: PromptBuilder.() -> Unit): Prompt =
  PromptBuilderImpl(project).apply(block).build()

/** [first]'s messages followed by [second]'s. */
fun appendPrompt(project: Project, first: Prompt, second: Prompt): Prompt = Prompt(first.messages + second.messages)
