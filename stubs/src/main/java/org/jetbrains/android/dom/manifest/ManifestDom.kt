// Stand-in for the IDE's Android support: the manifest DOM's views. Each list and attribute is read from the XML
// tree when asked, so the views follow changes made through PSI.
package org.jetbrains.android.dom.manifest

import com.android.SdkConstants
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiManager
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.xml.XmlElement
import com.intellij.psi.xml.XmlFile
import com.intellij.psi.xml.XmlTag
import com.intellij.util.xml.DomElement
import com.intellij.util.xml.GenericAttributeValue

internal abstract class DomView(private val tag: XmlTag?) : DomElement {
  override fun getXmlTag(): XmlTag? = tag?.takeIf { it.isValid }

  override fun getXmlElement(): XmlElement? = getXmlTag()

  protected fun <T> children(name: String, view: (XmlTag) -> T): List<T> =
    getXmlTag()?.findSubTags(name)?.map(view) ?: emptyList()

  protected fun attribute(name: String): GenericAttributeValue<String> = AttributeView(this, name) { it }
}

/** The attribute android:[name] of [owner]'s tag. */
internal class AttributeView<T>(
  private val owner: DomElement,
  private val name: String,
  private val convert: (String) -> T?,
) : GenericAttributeValue<T> {
  override fun getStringValue(): String? = owner.xmlTag?.getAttributeValue(name, SdkConstants.ANDROID_URI)

  /**
   * Here the raw text is the same as getStringValue. In IntelliJ DOM, the raw text is the
   * attribute value as written in the XML, before unescaping, so the two can differ.
   */
  override fun getRawText(): String? = getStringValue()

  override fun getValue(): T? = getStringValue()?.let(convert)
}

internal class ManifestView(private val module: Module, private val file: VirtualFile) : DomView(null), Manifest {
  override fun getXmlTag(): XmlTag? =
    (PsiManager.getInstance(module.project).findFile(file) as? XmlFile)?.rootTag?.takeIf { it.name == "manifest" }

  override fun getApplication(): Application = ApplicationView(getXmlTag()?.findSubTags("application")?.firstOrNull())
}

internal class ApplicationView(tag: XmlTag?) : DomView(tag), Application {
  override fun getActivities(): List<Activity> = children("activity", ::ActivityView)

  override fun getActivityAliases(): List<ActivityAlias> = children("activity-alias", ::ActivityAliasView)
}

internal class ActivityView(tag: XmlTag) : DomView(tag), Activity {
  /** Its value is the class android:name names (relative to the manifest's package when it starts with "." or has no "."). */
  override fun getActivityClass(): GenericAttributeValue<PsiClass> = AttributeView(this, "name") { name ->
    val tag = getXmlTag() ?: return@AttributeView null
    val module = ModuleUtilCore.findModuleForPsiElement(tag) ?: return@AttributeView null
    val packageName = (tag.containingFile as XmlFile).rootTag?.getAttributeValue("package").orEmpty()
    val qualifiedName = if (name.startsWith(".") || '.' !in name) "$packageName.${name.removePrefix(".")}" else name
    JavaPsiFacade.getInstance(module.project).findClass(qualifiedName, GlobalSearchScope.moduleWithDependenciesScope(module))
  }

  override fun getExported() = attribute("exported")

  override fun getEnabled() = attribute("enabled")

  override fun getIntentFilters(): List<IntentFilter> = children("intent-filter", ::IntentFilterView)
}

internal class ActivityAliasView(tag: XmlTag) : DomView(tag), ActivityAlias {
  override fun getName() = attribute("name")

  override fun getExported() = attribute("exported")

  override fun getEnabled() = attribute("enabled")

  override fun getIntentFilters(): List<IntentFilter> = children("intent-filter", ::IntentFilterView)
}

internal class IntentFilterView(tag: XmlTag) : DomView(tag), IntentFilter {
  override fun getActions(): List<Action> = children("action", ::ActionView)

  override fun getCategories(): List<Category> = children("category", ::CategoryView)

  override fun getDataElements(): List<Data> = children("data", ::DataView)
}

internal class ActionView(tag: XmlTag) : DomView(tag), Action {
  override fun getName() = attribute("name")
}

internal class CategoryView(tag: XmlTag) : DomView(tag), Category {
  override fun getName() = attribute("name")
}

internal class DataView(tag: XmlTag) : DomView(tag), Data

/** The manifest view of [file] (null when it is not a manifest). */
internal fun loadManifest(module: Module, file: VirtualFile): Manifest? {
  val view = ManifestView(module, file)
  return if (view.xmlTag != null) view else null
}
