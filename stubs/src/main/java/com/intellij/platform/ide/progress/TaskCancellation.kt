// Stand-in for the host IDE's API: whether a progress task may be cancelled by the user.
package com.intellij.platform.ide.progress

class TaskCancellation private constructor() {
  companion object {
    @JvmStatic
    fun cancellable(): TaskCancellation = TaskCancellation()
  }
}
