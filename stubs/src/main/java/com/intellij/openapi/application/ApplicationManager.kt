// Stand-in for the host IDE's API: access to the one application.
package com.intellij.openapi.application

object ApplicationManager {
  @JvmStatic
  fun getApplication(): Application = ApplicationImpl.instance
}
