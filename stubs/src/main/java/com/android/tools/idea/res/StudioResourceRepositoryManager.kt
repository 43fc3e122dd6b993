// Stand-in for the IDE's Android support: a module's resources, read from the `res/values` folder next to its
// AndroidManifest.xml (`<string name="…">` and `<item type="string" name="…">` of every .xml file there), afresh on
// each request. String values get Android's escapes resolved (enclosing quotes, \n, \t, \', \", \\, \@, \?).
package com.android.tools.idea.res

import com.android.ide.common.rendering.api.ResourceValue
import com.android.ide.common.resources.ResourceItem
import com.android.ide.common.resources.ResourceRepository
import com.android.resources.ResourceNamespace
import com.android.resources.ResourceType
import com.intellij.openapi.module.ModuleImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiManager
import com.intellij.psi.xml.XmlFile
import org.jetbrains.android.facet.AndroidFacet
import java.nio.file.Files
import kotlin.io.path.extension
import kotlin.io.path.isDirectory

class StudioResourceRepositoryManager private constructor(private val facet: AndroidFacet) {
  val appResources: ResourceRepository = ResourceRepository { namespace, type, name -> find(type, name) }

  private fun find(type: ResourceType, name: String): List<ResourceItem> {
    val module = facet.module as ModuleImpl
    val valuesDir = module.manifest.parent.resolve("res").resolve("values")
    if (!valuesDir.isDirectory()) return emptyList()
    val files = Files.list(valuesDir).use { stream -> stream.filter { it.extension == "xml" }.sorted().toList() }
    val result = ArrayList<ResourceItem>()
    for (path in files) {
      val file = LocalFileSystem.getInstance().findFileByNioFile(path) ?: continue
      val xml = PsiManager.getInstance(module.project).findFile(file) as? XmlFile ?: continue
      val root = xml.rootTag?.takeIf { it.name == "resources" } ?: continue
      for (tag in root.subTags) {
        val tagType = if (tag.name == "item") tag.getAttributeValue("type") else tag.name
        if (tagType != type.getName() || tag.getAttributeValue("name") != name) continue
        result.add(Item(name, type, unescape(tag.value.text)))
      }
    }
    return result
  }

  private class Item(private val name: String, private val type: ResourceType, private val text: String) :
    ResourceItem, ResourceValue {
    override fun getName() = name

    override fun getType() = type

    override fun getResourceValue(): ResourceValue = this

    override fun getValue() = text

    override fun toString() = "@${type.getName()}/$name=$text"
  }

  companion object {
    @JvmStatic
    fun getInstance(facet: AndroidFacet): StudioResourceRepositoryManager = StudioResourceRepositoryManager(facet)

    /** Android string escapes and XML entities of a `<string>` body; whitespace outside quotes collapses. */
    internal fun unescape(raw: String): String {
      val text = raw.replace(Regex("<!\\[CDATA\\[([\\s\\S]*?)]]>")) { it.groupValues[1] }
        .replace(Regex("&(lt|gt|amp|quot|apos);")) {
          when (it.groupValues[1]) { "lt" -> "<"; "gt" -> ">"; "amp" -> "&"; "quot" -> "\""; else -> "'" }
        }
      val sb = StringBuilder()
      var quoted = false
      var i = 0
      var lastWasSpace = false
      while (i < text.length) {
        val c = text[i]
        when {
          c == '\\' && i + 1 < text.length -> {
            val n = text[++i]
            sb.append(when (n) { 'n' -> '\n'; 't' -> '\t'; else -> n })
            lastWasSpace = false
          }
          c == '"' -> quoted = !quoted
          c.isWhitespace() && !quoted -> {
            if (!lastWasSpace) sb.append(' ')
            lastWasSpace = true
          }
          else -> {
            sb.append(c)
            lastWasSpace = false
          }
        }
        i++
      }
      return sb.toString().trim()
    }
  }
}
