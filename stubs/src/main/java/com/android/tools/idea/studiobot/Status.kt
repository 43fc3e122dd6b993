// Stand-in for the IDE's AI assistant: failure kinds of a model call, keys of an agent's retry settings.
package com.android.tools.idea.studiobot

enum class Status {
  MALFORMED_FUNCTION_CALL,
  RESOURCE_EXHAUSTED,
  UNAVAILABLE,
  ABORTED,
}
