// Stand-in for the Android resource library: the namespace of a resource (the app's own: RES_AUTO).
package com.android.resources

class ResourceNamespace private constructor(val packageName: String?) {
  override fun toString() = packageName ?: "res-auto"

  companion object {
    @JvmField
    val RES_AUTO = ResourceNamespace(null)
  }
}
