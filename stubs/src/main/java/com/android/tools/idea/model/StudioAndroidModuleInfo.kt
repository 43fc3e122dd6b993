// Stand-in for the IDE's Android support: SDK levels of an Android module, read afresh from its
// build.gradle(.kts) (`targetSdk`/`targetSdkVersion`, else `minSdk`/`minSdkVersion`) or, failing that, from the
// manifest's <uses-sdk>; 1 when nothing says.
package com.android.tools.idea.model

import com.android.SdkConstants
import com.android.sdklib.AndroidVersion
import com.intellij.openapi.module.ModuleImpl
import com.intellij.psi.PsiManager
import com.intellij.psi.xml.XmlFile
import org.jetbrains.android.facet.AndroidFacet
import java.nio.file.Files

class StudioAndroidModuleInfo private constructor(private val facet: AndroidFacet) {
  val targetSdkVersion: AndroidVersion
    get() = AndroidVersion(
      fromBuildFile("targetSdk", "targetSdkVersion")
        ?: fromManifest("targetSdkVersion")
        ?: fromBuildFile("minSdk", "minSdkVersion")
        ?: fromManifest("minSdkVersion")
        ?: 1
    )

  private fun fromBuildFile(vararg names: String): Int? {
    val dir = (facet.module as ModuleImpl).dir
    for (fileName in listOf("build.gradle.kts", "build.gradle")) {
      val file = dir.resolve(fileName)
      if (!Files.isRegularFile(file)) continue
      val text = Files.readString(file).replace(COMMENT, "")
      for (name in names) {
        Regex("""\b$name\s*(?:=\s*|\(\s*|\s)\s*(\d+)""").find(text)?.let { return it.groupValues[1].toInt() }
      }
    }
    return null
  }

  private fun fromManifest(attribute: String): Int? {
    val manifest = facet.manifestFile ?: return null
    val xml = PsiManager.getInstance(facet.module.project).findFile(manifest) as? XmlFile ?: return null
    return xml.rootTag?.findSubTags("uses-sdk")?.firstOrNull()?.getAttributeValue(attribute, SdkConstants.ANDROID_URI)?.trim()?.toIntOrNull()
  }

  companion object {
    private val COMMENT = Regex("""/\*[\s\S]*?\*/|//[^\n]*""")

    @JvmStatic
    fun getInstance(facet: AndroidFacet): StudioAndroidModuleInfo = StudioAndroidModuleInfo(facet)
  }
}
