// Stand-in for the host IDE's API: what a modal progress blocks (here: nothing is blocked).
package com.intellij.platform.ide.progress

class ModalTaskOwner private constructor() {
  companion object {
    @JvmStatic
    fun guess(): ModalTaskOwner = ModalTaskOwner()
  }
}
