// Stand-in for the host IDE's API: an undoable change of files. The stand-in runs the change at once, on the
// calling thread (no undo).
package com.intellij.openapi.command

import com.intellij.openapi.project.Project
import com.intellij.util.ThrowableRunnable

object WriteCommandAction {
  @JvmStatic
  fun writeCommandAction(project: Project?): Builder = Builder()

  /** Runs [runnable] now. */
  @JvmStatic
  fun runWriteCommandAction(project: Project?, commandName: String?, groupId: String?, runnable: Runnable) {
    runnable.run()
  }

  class Builder internal constructor() {
    /** Runs [action] now. */
    @Throws(Throwable::class)
    fun <E : Throwable> run(action: ThrowableRunnable<E>) {
      action.run()
    }
  }
}
