// Stand-in for the host IDE's API: a component that supplies data to actions performed inside it.
package com.intellij.openapi.actionSystem

fun interface DataProvider {
  fun getData(dataId: String): Any?
}
