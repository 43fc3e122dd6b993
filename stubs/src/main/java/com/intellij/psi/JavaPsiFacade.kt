// Stand-in for the host IDE's API: finds classes in the Java/Kotlin sources of modules (files under the module's
// src/<source set>/java or src/<source set>/kotlin, or the module's own java/kotlin folder, whose `package` line
// and a `class`/`interface`/`object` declaration give the qualified name).
package com.intellij.psi

import com.intellij.openapi.module.ModuleImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.impl.PsiClassImpl
import com.intellij.psi.impl.PsiManagerImpl
import com.intellij.psi.search.GlobalSearchScope
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.extension
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.name

class JavaPsiFacade private constructor(private val project: Project) {
  /** The class [qualifiedName] declared in the sources of [scope]'s modules, or null. */
  fun findClass(qualifiedName: String, scope: GlobalSearchScope): PsiClass? {
    val packageName = qualifiedName.substringBeforeLast('.', "")
    val simpleName = qualifiedName.substringAfterLast('.')
    val declaration = Regex("""\b(?:class|interface|object)\s+${Regex.escape(simpleName)}\b""")
    for (module in scope.modules.filterIsInstance<ModuleImpl>()) {
      for (root in sourceRoots(module)) {
        val files = Files.walk(root).use { stream ->
          stream.filter { it.isRegularFile() && (it.extension == "kt" || it.extension == "java") }.sorted().toList()
        }
        // Files in the package's folder named after the class are looked at first.
        val ordered = files.sortedBy { if (it.name.substringBeforeLast('.') == simpleName) 0 else 1 }
        for (file in ordered) {
          val text = Files.readString(file)
          if (PACKAGE.find(text)?.groupValues?.get(1).orEmpty() != packageName) continue
          val match = declaration.find(text.replace(COMMENT) { " ".repeat(it.value.length) }) ?: continue
          val virtualFile = LocalFileSystem.getInstance().findFileByNioFile(file) ?: continue
          val psiFile = PsiManagerImpl.getInstance(project).findFile(virtualFile) ?: continue
          return PsiClassImpl(psiFile, simpleName, qualifiedName, match.range.first, match.range.last + 1)
        }
      }
    }
    return null
  }

  private fun sourceRoots(module: ModuleImpl): List<Path> {
    val roots = ArrayList<Path>()
    val src = module.dir.resolve("src")
    if (src.isDirectory()) {
      Files.list(src).use { sets -> sets.sorted().toList() }.forEach { set ->
        for (language in listOf("java", "kotlin")) set.resolve(language).takeIf { it.isDirectory() }?.let(roots::add)
      }
    }
    for (language in listOf("java", "kotlin")) module.dir.resolve(language).takeIf { it.isDirectory() }?.let(roots::add)
    return roots
  }

  companion object {
    private val PACKAGE = Regex("""^\s*package\s+([\w.]+)""", RegexOption.MULTILINE)
    private val COMMENT = Regex("""/\*[\s\S]*?\*/|//[^\n]*""")

    @JvmStatic
    fun getInstance(project: Project): JavaPsiFacade = JavaPsiFacade(project)
  }
}
