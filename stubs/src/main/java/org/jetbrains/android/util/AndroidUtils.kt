// Stand-in for the IDE's Android support: loads the DOM of an Android XML file.
package org.jetbrains.android.util

import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.xml.DomElement
import org.jetbrains.android.dom.manifest.Manifest
import org.jetbrains.android.dom.manifest.loadManifest

object AndroidUtils {
  /** A live DOM view of [file] as [aClass] (only Manifest is known), or null when the file is not one. */
  @JvmStatic
  fun <T : DomElement> loadDomElement(module: Module, file: VirtualFile, aClass: Class<T>): T? {
    if (aClass != Manifest::class.java || !file.isValid) return null
    return aClass.cast(loadManifest(module, file))
  }
}
