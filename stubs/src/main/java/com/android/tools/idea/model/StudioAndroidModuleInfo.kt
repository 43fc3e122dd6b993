// Stand-in for the IDE's Android support: SDK levels of an Android module, read afresh from its build file
// (`targetSdk`/`targetSdkVersion`, else `minSdk`/`minSdkVersion`) or, failing that, from the manifest's
// <uses-sdk>; 1 when nothing says.
package com.android.tools.idea.model

import com.android.SdkConstants
import com.android.sdklib.AndroidVersion
import org.jetbrains.android.facet.AndroidFacet

class StudioAndroidModuleInfo private constructor(private val facet: AndroidFacet) {
  val targetSdkVersion: AndroidVersion
    get() = AndroidVersion(sdk("targetSdk", "targetSdkVersion") ?: sdk("minSdk", "minSdkVersion") ?: 1)

  private fun sdk(dslName: String, attribute: String): Int? =
    facet.buildFileText()?.let { Regex("""\b(?:$dslName|$attribute)\s*(?:=\s*|\(\s*|\s)\s*(\d+)""").find(it) }
      ?.groupValues?.get(1)?.toInt()
      ?: facet.manifestRoot()?.findSubTags("uses-sdk")?.firstOrNull()
        ?.getAttributeValue(attribute, SdkConstants.ANDROID_URI)?.trim()?.toIntOrNull()

  companion object {
    @JvmStatic
    fun getInstance(facet: AndroidFacet): StudioAndroidModuleInfo = StudioAndroidModuleInfo(facet)
  }
}
