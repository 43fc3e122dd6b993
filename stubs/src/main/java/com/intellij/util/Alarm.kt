// Stand-in for the host IDE's API: runs requests once on the Swing event dispatch thread after a delay.
// cancelAllRequests drops those still waiting; disposing the parent Disposable cancels them all for good.
package com.intellij.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import javax.swing.JComponent
import javax.swing.Timer

class Alarm(private val component: JComponent?, parentDisposable: Disposable) : Disposable {
  private val pending = ArrayList<Timer>()
  @Volatile private var disposed = false

  init {
    Disposer.register(parentDisposable, this)
  }

  /** Runs [request] once on the event dispatch thread after [delayMillis] ms. */
  fun addRequest(request: Runnable, delayMillis: Int) {
    if (disposed) return
    val timer = Timer(maxOf(delayMillis, 0), null)
    timer.isRepeats = false
    timer.addActionListener {
      synchronized(pending) { pending.remove(timer) }
      if (!disposed) request.run()
    }
    synchronized(pending) { pending.add(timer) }
    timer.start()
  }

  /** Drops every request not yet run; returns how many were dropped. */
  fun cancelAllRequests(): Int = synchronized(pending) {
    pending.forEach { it.stop() }
    pending.size.also { pending.clear() }
  }

  override fun dispose() {
    disposed = true
    cancelAllRequests()
  }
}
