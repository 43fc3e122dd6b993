// Stand-in for the host IDE's API: the data context of a component. No component of the stand-in host
// provides data, so the context answers nothing.
package com.intellij.ide

import com.intellij.openapi.actionSystem.DataContext
import java.awt.Component

class DataManager private constructor() {
  fun getDataContext(component: Component?): DataContext = DataContext { null }

  companion object {
    private val instance = DataManager()

    @JvmStatic
    fun getInstance(): DataManager = instance
  }
}
