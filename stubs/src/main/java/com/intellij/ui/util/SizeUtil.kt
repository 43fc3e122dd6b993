// Stand-in for the host IDE's API: size shortcuts for components.
package com.intellij.ui.util

import java.awt.Component

val Component.preferredWidth: Int
  get() = preferredSize.width
