// Stand-in for the host IDE's API: something to show in a diff view.
package com.intellij.diff.requests

abstract class DiffRequest {
  abstract val title: String?
}
