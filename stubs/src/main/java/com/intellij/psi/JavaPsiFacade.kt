// Stand-in for the host IDE's API: finds classes in the Java/Kotlin sources of modules (the .java/.kt files
// under the module's src folder, whose `package` line and a `class`/`interface`/`object` declaration give
// the qualified name).
package com.intellij.psi

import com.intellij.openapi.module.ModuleImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.impl.PsiClassImpl
import com.intellij.psi.search.GlobalSearchScope
import java.nio.file.Files
import kotlin.io.path.extension
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.nameWithoutExtension

class JavaPsiFacade private constructor(private val project: Project) {
  /** The class [qualifiedName] declared in the sources of [scope]'s modules, or null. */
  fun findClass(qualifiedName: String, scope: GlobalSearchScope): PsiClass? {
    val packageName = qualifiedName.substringBeforeLast('.', "")
    val simpleName = qualifiedName.substringAfterLast('.')
    val declaration = Regex("""\b(?:class|interface|object)\s+${Regex.escape(simpleName)}\b""")
    for (module in scope.modules.filterIsInstance<ModuleImpl>()) {
      val root = module.dir.resolve("src").takeIf { it.isDirectory() } ?: module.dir
      val files = Files.walk(root).use { stream -> stream.filter { it.isRegularFile() && it.extension in setOf("kt", "java") }.toList() }
      // Files named after the class are looked at first.
      for (file in files.sorted().sortedBy { it.nameWithoutExtension != simpleName }) {
        val text = Files.readString(file)
        if (PACKAGE.find(text)?.groupValues?.get(1).orEmpty() != packageName) continue
        val match = declaration.find(text.replace(COMMENT) { " ".repeat(it.value.length) }) ?: continue
        val psiFile = LocalFileSystem.getInstance().findFileByNioFile(file)?.let { PsiManager.getInstance(project).findFile(it) } ?: continue
        return PsiClassImpl(psiFile, simpleName, qualifiedName, match.range.first, match.range.last + 1)
      }
    }
    return null
  }

  companion object {
    private val PACKAGE = Regex("""^\s*package\s+([\w.]+)""", RegexOption.MULTILINE)
    private val COMMENT = Regex("""/\*[\s\S]*?\*/|//[^\n]*""")

    @JvmStatic
    fun getInstance(project: Project): JavaPsiFacade = JavaPsiFacade(project)
  }
}
