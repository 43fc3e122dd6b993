// Stand-in for the IDE's Android support: coroutine scopes tied to a Disposable (cancelled when it is
// disposed; background dispatcher by default) and the UI-thread dispatcher.
package com.android.tools.idea.concurrency

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.swing.Swing

@Suppress("FunctionName")
fun AndroidCoroutineScope(disposable: Disposable): CoroutineScope = createCoroutineScope(disposable)

fun Disposable.createCoroutineScope(): CoroutineScope = createCoroutineScope(this)

@JvmName("createCoroutineScopeFor")
fun createCoroutineScope(disposable: Disposable): CoroutineScope {
  val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  Disposer.whenDisposed(disposable) { scope.cancel("Disposed: $disposable") }
  return scope
}

object AndroidDispatchers {
  /** Runs on the Swing event dispatch thread. */
  @JvmStatic
  val uiThread: CoroutineDispatcher
    get() = Dispatchers.Swing
}
