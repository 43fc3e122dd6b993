// Stand-in for the IDE's Android support: a module's resources, read afresh on each request from the
// `res/values/*.xml` files next to its AndroidManifest.xml (`<string name="…">` and `<item type="string" …>`).
// String values get Android's escapes resolved (enclosing quotes, \n, \t, \', \", \\, \@, \?).
package com.android.tools.idea.res

import com.android.ide.common.rendering.api.ResourceValue
import com.android.ide.common.resources.ResourceItem
import com.android.ide.common.resources.ResourceRepository
import com.intellij.openapi.module.ModuleImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiManager
import com.intellij.psi.impl.xml.XmlParser
import com.intellij.psi.xml.XmlFile
import org.jetbrains.android.facet.AndroidFacet
import java.nio.file.Files
import kotlin.io.path.extension
import kotlin.io.path.isDirectory

class StudioResourceRepositoryManager private constructor(private val facet: AndroidFacet) {
  val appResources = ResourceRepository { _, type, name ->
    val module = facet.module as ModuleImpl
    val valuesDir = module.manifest.parent.resolve("res/values")
    val files = if (!valuesDir.isDirectory()) emptyList()
      else Files.list(valuesDir).use { stream -> stream.filter { it.extension == "xml" }.sorted().toList() }
    files.mapNotNull { LocalFileSystem.getInstance().findFileByNioFile(it) }
      .mapNotNull { (PsiManager.getInstance(module.project).findFile(it) as? XmlFile)?.rootTag?.takeIf { root -> root.name == "resources" } }
      .flatMap { it.subTags.toList() }
      .filter { tag ->
        (if (tag.name == "item") tag.getAttributeValue("type") else tag.name) == type.name.lowercase() &&
          tag.getAttributeValue("name") == name
      }
      .map { tag -> unescape(tag.value.text).let { text -> ResourceItem { ResourceValue { text } } } }
  }

  companion object {
    @JvmStatic
    fun getInstance(facet: AndroidFacet): StudioResourceRepositoryManager = StudioResourceRepositoryManager(facet)

    /** Android string escapes and XML entities of a `<string>` body; whitespace outside quotes collapses. */
    private fun unescape(raw: String): String {
      val text = XmlParser.decode(raw.replace(Regex("<!\\[CDATA\\[([\\s\\S]*?)]]>")) { it.groupValues[1] })
      val sb = StringBuilder()
      var quoted = false
      var i = 0
      while (i < text.length) {
        val c = text[i]
        when {
          c == '\\' && i + 1 < text.length -> sb.append(when (val n = text[++i]) { 'n' -> '\n'; 't' -> '\t'; else -> n })
          c == '"' -> quoted = !quoted
          c.isWhitespace() && !quoted -> if (sb.lastOrNull() != ' ') sb.append(' ')
          else -> sb.append(c)
        }
        i++
      }
      return sb.toString().trim()
    }
  }
}
