// Stand-in for the IDE's Android support: the Android facet of a module (every module of a stand-in project is an
// Android module). Its application id comes from `applicationId` in the module's build.gradle(.kts), else from
// the manifest's `package` attribute; both are read afresh on each request.
package org.jetbrains.android.facet

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleImpl
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.psi.xml.XmlFile
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap

class AndroidFacet private constructor(val module: Module) {
  private val moduleImpl get() = module as ModuleImpl

  /** The module's main AndroidManifest.xml, or null once it is gone. */
  val manifestFile: VirtualFile? get() = LocalFileSystem.getInstance().findFileByNioFile(moduleImpl.manifest)

  /** The module folder. */
  val moduleDir: VirtualFile get() = moduleImpl.moduleDir

  /** `applicationId` of build.gradle(.kts), else the manifest's `package`, else null. */
  val applicationId: String?
    get() = applicationIdFromBuildFile() ?: packageFromManifest()

  private fun applicationIdFromBuildFile(): String? {
    for (name in listOf("build.gradle.kts", "build.gradle")) {
      val buildFile = moduleImpl.dir.resolve(name)
      if (!Files.isRegularFile(buildFile)) continue
      val text = Files.readString(buildFile).replace(COMMENT, "")
      APPLICATION_ID.find(text)?.let { return it.groupValues[2] }
    }
    return null
  }

  private fun packageFromManifest(): String? {
    val file = manifestFile ?: return null
    val xmlFile = PsiManager.getInstance(module.project).findFile(file) as? XmlFile ?: return null
    return xmlFile.rootTag?.getAttributeValue("package")?.takeIf { it.isNotBlank() }
  }

  override fun toString() = "AndroidFacet(${module.name})"

  companion object {
    private val COMMENT = Regex("""/\*[\s\S]*?\*/|//[^\n]*""")
    private val APPLICATION_ID = Regex("""\bapplicationId\s*(?:=\s*|\(\s*)?(["'])([^"']*)\1""")
    private val facets = ConcurrentHashMap<Module, AndroidFacet>()

    /** The facet of [module], or null when it is not an Android module of an open stand-in project. */
    @JvmStatic
    fun getInstance(module: Module): AndroidFacet? {
      if (module !is ModuleImpl || module.isDisposed) return null
      return facets.computeIfAbsent(module) { m ->
        Disposer.whenDisposed(m) { facets.remove(m) }
        AndroidFacet(m)
      }
    }
  }
}
