// Stand-in for the IDE's AI assistant: whether the user lets prompts carry project files as context.
// Follows the setting `stubs.gemini.contextSharing` (default true).
package com.android.tools.idea.studiobot.configuration

import com.intellij.openapi.project.Project

object ContextSharingSettingsProvider {
  const val CONTEXT_SHARING_PROPERTY = "stubs.gemini.contextSharing"

  @JvmStatic
  fun isContextSharingAllowed(project: Project): Boolean =
    System.getProperty(CONTEXT_SHARING_PROPERTY, "true").toBoolean()
}
