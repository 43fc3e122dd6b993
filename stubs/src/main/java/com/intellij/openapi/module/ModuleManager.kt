// Stand-in for the host IDE's API: the modules of a project. When the project opens, every folder below it that
// holds `src/main/AndroidManifest.xml`, or that itself holds `AndroidManifest.xml`, becomes an Android module
// (with an AndroidFacet). Build output and hidden folders are skipped.
package com.intellij.openapi.module

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.name

class ModuleManager(private val project: Project) {
  @Volatile private var myModules: List<Module> = emptyList()

  init {
    refresh()
  }

  val modules: Array<Module> get() = myModules.toTypedArray()

  fun findModuleByName(name: String): Module? = myModules.firstOrNull { it.name == name }

  /** Finds the module folders again (modules already known keep their identity). */
  fun refresh() {
    myModules = scan()
  }

  private fun scan(): List<Module> {
    val root = Path.of(project.basePath!!)
    val known = myModules
    val found = ArrayList<Module>()
    findModuleDirs(root, root, found, known)
    return found
  }

  private fun findModuleDirs(root: Path, dir: Path, found: MutableList<Module>, known: List<Module>) {
    val manifest = when {
      Files.isRegularFile(dir.resolve("src/main/AndroidManifest.xml")) -> dir.resolve("src/main/AndroidManifest.xml")
      Files.isRegularFile(dir.resolve("AndroidManifest.xml")) -> dir.resolve("AndroidManifest.xml")
      else -> null
    }
    if (manifest != null) {
      val name = if (dir == root) project.name else root.relativize(dir).joinToString(".") { it.name }
      val module = known.firstOrNull { it.name == name && (it as ModuleImpl).dir == dir }
        ?: ModuleImpl(project, name, dir, manifest).also { Disposer.register(project, it) }
      found.add(module)
    }
    val subDirs = Files.list(dir).use { stream ->
      stream.filter { it.isDirectory() && !it.name.startsWith(".") && it.name != "build" && it.name != "target" }
        .sorted().toList()
    }
    for (sub in subDirs) {
      // The manifest folder of a module found above is not a module of its own.
      if (manifest != null && sub == dir.resolve("src")) continue
      findModuleDirs(root, sub, found, known)
    }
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
  val moduleDir: VirtualFile get() = LocalFileSystem.getInstance().findFileByNioFile(dir)!!

  override fun getName() = name

  override fun getProject() = project

  override fun isDisposed() = Disposer.isDisposed(this)

  override fun dispose() {}

  override fun toString() = "Module($name)"
}
