// Stand-in for the host IDE's start: does the host's part for one plug-in and no more. Opens the project folder
// given on the command line (a copy of it, unless `stubs.launcher.inPlace=true`), reads META-INF/plugin.xml from
// the class path, instantiates what it registers, starts the stand-in web service on the project's `sites`
// folder (or the folder in `stubs.sites`) and shows a window: the editor tabs, a menu of the registered actions,
// the settings pages, and the chat stand-in. The first registered action runs at start.
package stubs.launcher

import com.google.studiobot.ui.api.ChatToolWindow
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.fileEditor.ex.FileEditorProviderManager
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.VirtualFile
import java.awt.BorderLayout
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JMenu
import javax.swing.JMenuBar
import javax.swing.JMenuItem
import javax.swing.JPanel
import javax.swing.JSplitPane
import javax.swing.JTabbedPane
import javax.swing.SwingUtilities
import javax.swing.WindowConstants
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import stubs.webservice.StandInWebService

fun main(args: Array<String>) {
  val given = Path.of(args.firstOrNull() ?: error("usage: Launcher <project folder>")).toAbsolutePath()
  val folder = if (System.getProperty("stubs.launcher.inPlace") == "true") given else copyOf(given)
  val sites = System.getProperty("stubs.sites")?.let(Path::of) ?: folder.resolve("sites")
  if (Files.isDirectory(sites) && System.getProperty("urlassistant.service.url") == null) {
    System.setProperty("urlassistant.service.url", StandInWebService.start(sites).url.toString())
  }
  val plugin = PluginXml.read()
  plugin.fileEditorProviders.forEach { FileEditorProviderManager.getInstance().registerProvider(it) }
  val project = ProjectManager.openProject(folder)
  // Each service is created here at start. IntelliJ creates project services lazily on the first
  // getService call unless they are preloaded.
  plugin.projectServices.forEach { project.getService(it) }
  SwingUtilities.invokeLater { LauncherWindow(project, plugin).show() }
}

private fun copyOf(folder: Path): Path {
  val copy = Files.createTempDirectory(folder.fileName.toString())
  Files.walk(folder).use { paths ->
    paths.filter { it != folder }.forEach { Files.copy(it, copy.resolve(folder.relativize(it).toString())) }
  }
  return copy
}

/** What plugin.xml registers: actions (with their texts), file editor providers, settings pages, project services. */
class PluginXml(
  val actions: List<Pair<String, AnAction>>,
  val fileEditorProviders: List<FileEditorProvider>,
  val configurables: List<Class<*>>,
  val projectServices: List<Class<*>>,
) {
  companion object {
    fun read(): PluginXml {
      val loader = PluginXml::class.java.classLoader
      val xml = loader.getResourceAsStream("META-INF/plugin.xml") ?: error("META-INF/plugin.xml is not on the class path")
      val root = xml.use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it).documentElement }
      fun elements(tag: String) = root.getElementsByTagName(tag).let { list -> (0 until list.length).map { list.item(it) as Element } }
      fun classOf(element: Element, attribute: String) = Class.forName(element.getAttribute(attribute), true, loader)
      return PluginXml(
        elements("action").map { it.getAttribute("text") to (classOf(it, "class").getConstructor().newInstance() as AnAction) },
        elements("fileEditorProvider").map { classOf(it, "implementation").getConstructor().newInstance() as FileEditorProvider },
        elements("projectConfigurable").map { classOf(it, "instance") },
        elements("projectService").map { classOf(it, "serviceImplementation") },
      )
    }
  }
}

private class LauncherWindow(private val project: Project, private val plugin: PluginXml) {
  private val frame = JFrame("URL assistant host stand-in - ${project.name}")
  private val tabs = JTabbedPane()
  private val tabFiles = mutableListOf<VirtualFile>()

  fun show() {
    project.messageBus.connect(project).subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, object : FileEditorManagerListener {
      override fun fileOpened(source: FileEditorManager, file: VirtualFile) {
        tabFiles += file
        tabs.addTab(file.name, source.getEditors(file).first().component)
      }

      override fun selectionChanged(event: FileEditorManagerEvent) {
        event.newFile?.let { tabs.selectedIndex = tabFiles.indexOf(it) }
      }
    })
    val actions = JMenu("Actions")
    plugin.actions.forEach { (text, action) -> actions.add(JMenuItem(text).apply { addActionListener { perform(action) } }) }
    val settings = JMenu("Settings")
    plugin.configurables.forEach { type ->
      val page = type.getConstructor(Project::class.java).newInstance(project) as Configurable
      settings.add(JMenuItem(page.getDisplayName()).apply { addActionListener { showSettings(page) } })
    }
    frame.jMenuBar = JMenuBar().apply { add(actions); add(settings) }
    frame.contentPane.add(JSplitPane(JSplitPane.HORIZONTAL_SPLIT, tabs, ChatToolWindow.getInstance(project).component).apply { resizeWeight = 0.7 })
    frame.defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
    frame.addWindowListener(object : java.awt.event.WindowAdapter() {
      override fun windowClosed(e: java.awt.event.WindowEvent) {
        ProjectManager.closeProject(project)
        System.exit(0)
      }
    })
    frame.setSize(1400, 850)
    frame.isVisible = true
    plugin.actions.firstOrNull()?.let { perform(it.second) }
  }

  /**
   * Calls actionPerformed directly, without the update() call the IDE makes first, so an action's
   * own enabled or visible state is never consulted.
   */
  private fun perform(action: AnAction) {
    // The data context answers only the project key and gives null for all others. In the IDE it
    // also supplies keys such as the editor and the selected file.
    action.actionPerformed(AnActionEvent(DataContext { if (it == CommonDataKeys.PROJECT.name) project else null }))
  }

  private fun showSettings(page: Configurable) {
    val dialog = JDialog(frame, page.getDisplayName(), true)
    val component = page.createComponent() ?: return
    page.reset()
    // Only OK applies changes, and there is no Cancel or Apply button. disposeUIResources, which
    // the IDE calls when a settings page closes, is never called here.
    val ok = JButton("OK").apply { addActionListener { if (page.isModified()) page.apply(); dialog.dispose() } }
    dialog.contentPane.add(JPanel(BorderLayout()).apply { add(component); add(ok, BorderLayout.SOUTH) })
    dialog.pack()
    dialog.setLocationRelativeTo(frame)
    dialog.isVisible = true
  }
}
