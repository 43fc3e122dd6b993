// Stand-in for the host IDE's API: the disposal tree. Disposing a parent disposes its children first
// (last registered first), each object once.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.Collections
import java.util.IdentityHashMap
import java.util.WeakHashMap

object Disposer {
  private val lock = Any()
  private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()
  private val parents = IdentityHashMap<Disposable, Disposable>()
  private val disposed: MutableSet<Disposable> = Collections.newSetFromMap(WeakHashMap())

  /** Registers [child] to be disposed when [parent] is disposed; a disposed parent disposes the child at once. */
  @JvmStatic
  fun register(parent: Disposable, child: Disposable) {
    val parentGone = synchronized(lock) {
      if (parent === child) throw IllegalArgumentException("Cannot register to itself: $parent")
      if (isDisposedLocked(parent)) {
        true
      } else {
        parents.remove(child)?.let { children[it]?.remove(child) }
        children.getOrPut(parent) { ArrayList() }.add(child)
        parents[child] = parent
        false
      }
    }
    if (parentGone) dispose(child)
  }

  /** Disposes [disposable] and everything registered under it, children first; later calls do nothing. */
  @JvmStatic
  fun dispose(disposable: Disposable) {
    val kids = synchronized(lock) {
      if (isDisposedLocked(disposable)) return
      disposed.add(disposable)
      parents.remove(disposable)?.let { children[it]?.remove(disposable) }
      children.remove(disposable)?.toList().orEmpty()
    }
    for (kid in kids.asReversed()) {
      try {
        dispose(kid)
      } catch (e: Throwable) {
        e.printStackTrace()
      }
    }
    disposable.dispose()
  }

  @JvmStatic
  fun isDisposed(disposable: Disposable): Boolean = synchronized(lock) { isDisposedLocked(disposable) }

  private fun isDisposedLocked(disposable: Disposable): Boolean = disposable in disposed

  /** Runs [action] when [parent] is disposed (or now, if it already is). */
  @JvmStatic
  fun whenDisposed(parent: Disposable, action: () -> Unit): Disposable {
    val hook = Disposable { action() }
    register(parent, hook)
    return hook
  }
}
