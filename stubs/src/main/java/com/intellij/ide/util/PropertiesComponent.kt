// Stand-in for the host IDE's API: a project's stored properties (name to text). The stand-in keeps them in
// `.idea/properties.txt` inside the project folder, written on each change, so they last across starts.
package com.intellij.ide.util

import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties

class PropertiesComponent private constructor(project: Project) {
  private val file = Path.of(project.basePath!!, ".idea", "properties.txt")
  private val properties = Properties().apply { if (Files.exists(file)) Files.newBufferedReader(file).use { load(it) } }

  fun getBoolean(name: String): Boolean = properties.getProperty(name) == "true"

  @Synchronized
  fun setValue(name: String, value: String) {
    properties.setProperty(name, value)
    Files.createDirectories(file.parent)
    Files.newBufferedWriter(file).use { properties.store(it, null) }
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): PropertiesComponent = project.getService(PropertiesComponent::class.java)
  }
}
