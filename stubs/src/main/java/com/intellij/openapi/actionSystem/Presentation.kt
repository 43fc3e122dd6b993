// Stand-in for the host IDE's API: how an action looks (text, description, icon) and whether it is enabled/visible.
package com.intellij.openapi.actionSystem

import javax.swing.Icon

class Presentation @JvmOverloads constructor(
  var text: String? = null,
  var description: String? = null,
  var icon: Icon? = null,
) {
  var isEnabled: Boolean = true
  var isVisible: Boolean = true

  fun clone(): Presentation = Presentation(text, description, icon).also {
    it.isEnabled = isEnabled
    it.isVisible = isVisible
  }
}
