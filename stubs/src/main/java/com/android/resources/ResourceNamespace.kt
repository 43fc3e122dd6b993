// Stand-in for the Android resource library: the namespace of a resource (only the app's own: RES_AUTO).
package com.android.resources

class ResourceNamespace private constructor() {
  companion object {
    @JvmField
    val RES_AUTO = ResourceNamespace()
  }
}
