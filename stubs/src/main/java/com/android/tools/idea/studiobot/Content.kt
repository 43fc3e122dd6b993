// Stand-in for the IDE's AI assistant: the pieces of content an agent run streams to the chat.
package com.android.tools.idea.studiobot

sealed interface Content {
  /** Text shown to the user (or, with metadata, read by a managing agent). */
  data class TextContent(val text: String, val metadata: Map<String, Any> = emptyMap()) : Content

  /** A tool call made during a run, with the text the tool answered. */
  data class FunctionCallResponse(val call: FunctionCall, val textResponse: String?) : Content
}

/** A call of the tool named [name]. */
data class FunctionCall(val name: String)
