// Stand-in for the Android SDK library: an Android platform version (of a device or a module's target).
package com.android.sdklib

class AndroidVersion(val androidApiLevel: Int) {
  val apiLevel: Int
    get() = androidApiLevel
}
