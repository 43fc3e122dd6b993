// Stand-in for the host IDE's API: a popup list of choices.
package com.intellij.openapi.ui.popup

import java.awt.Component

fun interface ListPopup {
  /** Shows the popup just below [owner]. */
  fun showUnderneathOf(owner: Component)
}
