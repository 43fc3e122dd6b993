// Stand-in for the IDE's AI assistant: a prompt, the list of messages sent to a model.
package com.android.tools.idea.studiobot.prompts

import com.intellij.openapi.vfs.VirtualFile

class Prompt(val messages: List<Message>) {
  sealed interface Chunk {
    /** Project files the chunk's content was taken from. */
    val filesUsed: Collection<VirtualFile>
  }

  data class TextChunk(val text: String, override val filesUsed: Collection<VirtualFile> = emptyList()) : Chunk

  sealed interface Message {
    val chunks: List<Chunk>
  }

  class UserMessage(override val chunks: List<Chunk>) : Message

  class ModelMessage(override val chunks: List<Chunk>) : Message

  /** Files given to the model as context; [ContextFile.attachedByUser] tells the user's own attachments apart. */
  class ContextMessage(val files: List<ContextFile>, override val chunks: List<Chunk> = emptyList()) : Message

  data class ContextFile(val file: VirtualFile, val attachedByUser: Boolean)
}
