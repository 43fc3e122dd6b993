// Stand-in for the host IDE's API: finds the data context of a component: the first DataProvider among the
// component and its parents that knows a value answers each request.
package com.intellij.ide

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataProvider
import java.awt.Component

class DataManager private constructor() {
  fun getDataContext(component: Component?): DataContext = DataContext { dataId ->
    generateSequence(component) { it.parent }
      .filterIsInstance<DataProvider>()
      .firstNotNullOfOrNull { it.getData(dataId) }
  }

  companion object {
    private val instance = DataManager()

    @JvmStatic
    fun getInstance(): DataManager = instance
  }
}
