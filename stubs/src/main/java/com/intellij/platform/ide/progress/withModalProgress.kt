// Stand-in for the host IDE's API: runs a suspending task "under a modal progress". The stand-in shows no
// dialog: it runs the block in the caller's coroutine and returns its value (cancelling the caller cancels it).
package com.intellij.platform.ide.progress

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

suspend fun <T> withModalProgress(
  owner: ModalTaskOwner,
  title: String,
  cancellation: TaskCancellation,
  action: suspend CoroutineScope.() -> T,
): T = coroutineScope { action() }
