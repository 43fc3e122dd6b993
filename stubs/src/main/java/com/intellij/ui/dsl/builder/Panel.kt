// Stand-in for the host IDE's API: the receiver of `panel { … }`; each call adds a line below the previous ones.
package com.intellij.ui.dsl.builder

interface Panel {
  fun row(init: Row.() -> Unit): Row

  /** A titled group of rows (title omitted when null). */
  fun group(title: String? = null, init: Panel.() -> Unit): Row

  fun separator(): Row
}
