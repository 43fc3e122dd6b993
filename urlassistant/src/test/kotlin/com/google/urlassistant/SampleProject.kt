package com.google.urlassistant

import com.google.urlassistant.datalayer.WebServiceClient
import com.google.urlassistant.datalayer.db.DalApisConsentStore
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.SwingUtilities
import stubs.webservice.StandInWebService

/**
 * A copy of the sample project (stubs/sample) opened in the host stand-in, with the stand-in web service
 * serving its `sites` folder (unless [webService] is false, which leaves `urlassistant.service.url` unset).
 */
class SampleProject(webService: Boolean = true) : AutoCloseable {
  val folder: Path = Files.createTempDirectory("sample").also { copy ->
    val sample = Path.of("../stubs/sample")
    Files.walk(sample).use { paths ->
      paths.filter { it != sample }.forEach { Files.copy(it, copy.resolve(sample.relativize(it).toString())) }
    }
  }
  private val server = if (webService) StandInWebService.start(folder.resolve("sites")) else null
  init {
    if (server != null) System.setProperty(WebServiceClient.SERVICE_URL_PROPERTY, server.url.toString()) else System.clearProperty(WebServiceClient.SERVICE_URL_PROPERTY)
  }
  val project: Project = ProjectManager.openProject(folder)
  val manifest: Path = folder.resolve("app/src/main/AndroidManifest.xml")

  fun giveConsent() {
    DalApisConsentStore.getInstance(project).isConsented = true
  }

  override fun close() {
    onEdt { ProjectManager.closeProject(project) }
    server?.close()
    System.clearProperty(WebServiceClient.SERVICE_URL_PROPERTY)
  }
}

/** Runs [block] on the Swing thread and returns its value. */
fun <T> onEdt(block: () -> T): T {
  if (SwingUtilities.isEventDispatchThread()) return block()
  var result: Result<T>? = null
  SwingUtilities.invokeAndWait { result = runCatching(block) }
  return result!!.getOrThrow()
}

/** Waits until [condition] (checked on the Swing thread) holds, failing after [timeoutMillis]. */
fun waitFor(timeoutMillis: Long = 15_000, condition: () -> Boolean) {
  val end = System.currentTimeMillis() + timeoutMillis
  while (!onEdt(condition)) {
    check(System.currentTimeMillis() < end) { "condition not met in $timeoutMillis ms" }
    Thread.sleep(20)
  }
}

/** Runs [block] with the system property [name] set to [value], then restores it. */
fun <T> withProperty(name: String, value: String, block: () -> T): T {
  val old = System.getProperty(name)
  System.setProperty(name, value)
  try {
    return block()
  } finally {
    if (old == null) System.clearProperty(name) else System.setProperty(name, old)
  }
}
