// Stand-in for the host IDE's API: the modules of a project (project service). Every folder below the project
// that holds `src/main/AndroidManifest.xml`, or that itself holds `AndroidManifest.xml`, is an Android module;
// build output and hidden folders are skipped.
package com.intellij.openapi.module

import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.name

class ModuleManager(private val project: Project) {
  val modules: Array<Module> = ArrayList<Module>().also { Path.of(project.basePath!!).let { root -> find(root, root, it) } }
    .toTypedArray()

  fun findModuleByName(name: String): Module? = modules.firstOrNull { it.name == name }

  private fun find(root: Path, dir: Path, found: MutableList<Module>) {
    val manifest = listOf("src/main/AndroidManifest.xml", "AndroidManifest.xml").map(dir::resolve).firstOrNull(Files::isRegularFile)
    if (manifest != null) {
      found += ModuleImpl(project, if (dir == root) project.name else root.relativize(dir).joinToString(".") { it.name }, dir, manifest)
    }
    Files.list(dir).use { it.filter { sub -> sub.isDirectory() && !sub.name.startsWith(".") && sub.name != "build" && sub.name != "target" }.sorted().toList() }
      // The manifest folder of a module is not a module of its own.
      .filter { manifest == null || it != dir.resolve("src") }
      .forEach { find(root, it, found) }
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ModuleManager = project.getService(ModuleManager::class.java)
  }
}

/** A module folder of an opened project; [manifest] is its main AndroidManifest.xml. */
class ModuleImpl internal constructor(
  private val project: Project,
  private val name: String,
  val dir: Path,
  val manifest: Path,
) : Module {
  override fun getName() = name

  override fun getProject() = project
}
