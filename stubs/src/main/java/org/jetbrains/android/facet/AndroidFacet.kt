// Stand-in for the IDE's Android support: the Android facet of a module (every module of a stand-in project is
// an Android module). Build file and manifest are read afresh on each request.
package org.jetbrains.android.facet

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.psi.xml.XmlFile
import com.intellij.psi.xml.XmlTag
import java.nio.file.Files

class AndroidFacet private constructor(val module: Module) {
  /** The module's main AndroidManifest.xml, or null once it is gone. */
  val manifestFile: VirtualFile? get() = LocalFileSystem.getInstance().findFileByNioFile((module as ModuleImpl).manifest)

  /** `applicationId` of the build file, else the manifest's `package`, else null. */
  val applicationId: String?
    get() = buildFileText()?.let { APPLICATION_ID.find(it)?.groupValues?.get(2) }
      ?: manifestRoot()?.getAttributeValue("package")?.takeIf { it.isNotBlank() }

  /** The text of the module's build.gradle.kts or build.gradle without comments, or null. */
  internal fun buildFileText(): String? = listOf("build.gradle.kts", "build.gradle").map((module as ModuleImpl).dir::resolve)
    .firstOrNull(Files::isRegularFile)?.let { Files.readString(it).replace(COMMENT, "") }

  /** The root tag of the module's manifest, or null. */
  internal fun manifestRoot(): XmlTag? =
    manifestFile?.let { (PsiManager.getInstance(module.project).findFile(it) as? XmlFile)?.rootTag }

  companion object {
    private val COMMENT = Regex("""/\*[\s\S]*?\*/|//[^\n]*""")
    private val APPLICATION_ID = Regex("""\bapplicationId\s*(?:=\s*|\(\s*)?(["'])([^"']*)\1""")

    /** The facet of [module] (null for a module that is not a stand-in module). */
    @JvmStatic
    fun getInstance(module: Module): AndroidFacet? = if (module is ModuleImpl) AndroidFacet(module) else null
  }
}
