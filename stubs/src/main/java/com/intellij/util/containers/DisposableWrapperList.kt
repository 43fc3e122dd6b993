// Stand-in for the host IDE's API: a thread-safe list whose elements leave it when the Disposable they were
// added with is disposed. Iteration works on a snapshot.
package com.intellij.util.containers

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList

class DisposableWrapperList<T> : AbstractCollection<T>() {
  private val entries = CopyOnWriteArrayList<Entry<T>>()

  private class Entry<T>(val value: T) : Disposable {
    var owner: DisposableWrapperList<T>? = null

    override fun dispose() {
      owner?.entries?.remove(this)
    }
  }

  override val size: Int get() = entries.size

  override fun iterator(): Iterator<T> = entries.map { it.value }.iterator()

  /** Adds [element] until [parentDisposable] is disposed (or it is removed); returns the removal handle. */
  fun add(element: T, parentDisposable: Disposable): Disposable {
    val entry = Entry(element)
    entry.owner = this
    entries.add(entry)
    Disposer.register(parentDisposable, entry)
    return entry
  }
}
