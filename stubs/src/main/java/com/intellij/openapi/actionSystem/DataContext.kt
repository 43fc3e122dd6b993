// Stand-in for the host IDE's API: the data (project, ...) available where an action is performed.
package com.intellij.openapi.actionSystem

fun interface DataContext {
  /** The value stored under [dataId] (e.g. `CommonDataKeys.PROJECT.name`), or null. */
  fun getData(dataId: String): Any?
}
