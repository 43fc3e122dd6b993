// Stand-in for the host IDE's API: a diff of two (or more) contents with a title per content.
package com.intellij.diff.requests

import com.intellij.diff.contents.DiffContent

class SimpleDiffRequest(
  override val title: String?,
  val contents: List<DiffContent>,
  val contentTitles: List<String?>,
) : DiffRequest()
