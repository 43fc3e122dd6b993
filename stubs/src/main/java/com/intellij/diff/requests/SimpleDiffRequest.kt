// Stand-in for the host IDE's API: a diff of two texts with a title per text.
package com.intellij.diff.requests

import com.intellij.diff.contents.DocumentContent

class SimpleDiffRequest(val title: String?, val contents: List<DocumentContent>, val contentTitles: List<String?>)
