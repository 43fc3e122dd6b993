package com.google.urlassistant

import com.google.urlassistant.util.ApplicationIdService
import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiClass
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.xml.XmlFile
import com.intellij.psi.xml.XmlTag
import org.jetbrains.android.facet.AndroidFacet

/**
 * An activity of a module's manifest, by its manifest name, with the intent filter in question.
 * Read its class in a read action.
 */
data class ActivityData(
  val module: Module,
  val activityName: String,
  val intentFilterTag: XmlTag?,
  private val psiClass: PsiClass?,
) {
  /** The given class, else the class the manifest name resolves to in the module's sources. */
  val activityClass: PsiClass?
    get() = psiClass ?: qualifiedActivityName()?.let { name ->
      JavaPsiFacade.getInstance(module.project).findClass(name, GlobalSearchScope.moduleWithDependenciesScope(module))
    }

  val activityVirtualFile: VirtualFile?
    get() = activityClass?.containingFile?.virtualFile

  /** A name starting with "." or without any "." is relative to the manifest's package. */
  private fun qualifiedActivityName(): String? {
    if (activityName.contains('.') && !activityName.startsWith(".")) {
      return activityName
    }
    val packageName =
      (intentFilterTag?.containingFile as? XmlFile)?.rootTag?.getAttributeValue("package")
        ?: AndroidFacet.getInstance(module)?.let { ApplicationIdService.getInstance(module.project).getApplicationId(it) }
        ?: return null
    return if (activityName.startsWith(".")) "$packageName$activityName" else "$packageName.$activityName"
  }
}
