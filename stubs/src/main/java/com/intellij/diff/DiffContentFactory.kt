// Stand-in for the host IDE's API: makes diff contents.
package com.intellij.diff

import com.intellij.diff.contents.DocumentContent

class DiffContentFactory private constructor() {
  fun create(text: String): DocumentContent = DocumentContent(text)

  companion object {
    private val instance = DiffContentFactory()

    @JvmStatic
    fun getInstance(): DiffContentFactory = instance
  }
}
