// Stand-in for the host IDE's API: a settings page. The host creates its component, resets it from the stored
// settings, and applies it when modified.
package com.intellij.openapi.options

import javax.swing.JComponent

interface Configurable {
  fun createComponent(): JComponent?

  fun isModified(): Boolean

  fun apply()

  fun reset() {}

  fun getDisplayName(): String
}
