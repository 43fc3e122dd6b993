// Stand-in for the IDE's AI assistant: whether the user lets prompts carry project files as context.
// Follows the setting `stubs.gemini.contextSharing` (default true).
package com.android.tools.idea.studiobot.configuration

import com.intellij.openapi.project.Project

object ContextSharingSettingsProvider {
  @JvmStatic
  fun isContextSharingAllowed(project: Project): Boolean =
    System.getProperty("stubs.gemini.contextSharing", "true").toBoolean()
}
