// Stand-in for the host IDE's API: the XML PSI tree. Each node knows its offsets in its file's text. Changes
// edit the text, move the offsets of the nodes after the edit and write the file to disk.
package com.intellij.psi.impl.xml

import com.android.SdkConstants
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.xml.XmlAttribute
import com.intellij.psi.xml.XmlAttributeValue
import com.intellij.psi.xml.XmlFile
import com.intellij.psi.xml.XmlTag
import com.intellij.psi.xml.XmlTagValue

/** One lock for all XML trees: readers on worker threads never see a half-done change. */
internal val XML_LOCK = Any()

abstract class XmlNodeImpl internal constructor(owner: XmlFileImpl?, internal var start: Int) : PsiElement {
  internal lateinit var file: XmlFileImpl
  internal var end: Int = start
  internal var parentNode: XmlNodeImpl? = null
  internal var valid = true

  init {
    if (owner != null) file = owner
  }

  internal abstract fun childNodes(): List<XmlNodeImpl>

  internal fun walk(action: (XmlNodeImpl) -> Unit) {
    action(this)
    for (child in childNodes()) child.walk(action)
  }

  override fun getProject(): Project = file.project

  override fun getContainingFile(): PsiFile = file

  override fun getParent(): PsiElement? = parentNode

  // Only attributes, attribute values and sub-tags are children here; IntelliJ's PSI children also
  // include tokens, whitespace and text.
  override fun getChildren(): Array<PsiElement> = synchronized(XML_LOCK) { childNodes().toTypedArray() }

  override fun getTextRange(): TextRange = synchronized(XML_LOCK) { TextRange(start, end) }

  override fun getText(): String = synchronized(XML_LOCK) { file.content.substring(start, end) }

  override fun isValid(): Boolean = valid && file.valid
}

class XmlFileImpl internal constructor(
  private val myProject: Project,
  private val myVirtualFile: VirtualFile?,
  text: String,
) : XmlNodeImpl(null, 0), XmlFile {
  internal var content: String = text
  internal var rootTag: XmlTagImpl? = null

  init {
    file = this
    end = text.length
    XmlParser(text, this).parseDocument()
  }

  /**
   * The root tag is the file's only child here; an IntelliJ XmlFile holds an XmlDocument, which
   * holds the root tag.
   */
  override fun childNodes(): List<XmlNodeImpl> = listOfNotNull(rootTag)

  override fun getProject(): Project = myProject

  override fun getVirtualFile(): VirtualFile? = myVirtualFile

  override fun getName(): String = myVirtualFile?.name ?: "dummy.xml"

  override fun getRootTag(): XmlTag? = rootTag

  /**
   * Replaces [start, end) of the text with [newText] and moves the nodes: those after the edit shift, those
   * around it grow or shrink, those inside it are no longer valid.
   */
  internal fun edit(start: Int, end: Int, newText: String) {
    val delta = newText.length - (end - start)
    content = content.substring(0, start) + newText + content.substring(end)
    walk { node ->
      when {
        node === this -> node.end += delta
        start == end -> when {
          node.start >= start -> { node.start += delta; node.end += delta }
          node.end > start -> node.end += delta
        }
        node.start <= start && node.end >= end -> node.end += delta
        node.start >= end -> { node.start += delta; node.end += delta }
        node.start >= start && node.end <= end -> node.valid = false
      }
    }
  }

  /** Writes the text to the file on disk (if this file has one). */
  internal fun save() {
    // Each change writes the file to disk at once and needs no write action. In IntelliJ a PSI
    // change must run in a write action and only updates the document, which is saved later.
    myVirtualFile?.getOutputStream(this)?.use { it.write(content.toByteArray(Charsets.UTF_8)) }
  }
}

class XmlTagImpl internal constructor(owner: XmlFileImpl, start: Int, private val qname: String) :
  XmlNodeImpl(owner, start), XmlTag {
  internal val attributeList = ArrayList<XmlAttributeImpl>()
  internal val subTags = ArrayList<XmlTagImpl>()
  internal var selfClosing = false

  override fun childNodes(): List<XmlNodeImpl> = attributeList + subTags

  override fun getName(): String = qname

  /** The namespace URI bound to [prefix] here ("" for none). */
  internal fun getNamespaceByPrefix(prefix: String): String = synchronized(XML_LOCK) {
    var tag: XmlTagImpl? = this
    while (tag != null) {
      // An empty prefix matches no declaration here, so a default xmlns namespace is never
      // returned; IntelliJ resolves the empty prefix to the default namespace.
      tag.attributeList.firstOrNull { it.getName() == "xmlns:$prefix" }?.let { return it.getValue() ?: "" }
      tag = tag.parentNode as? XmlTagImpl
    }
    ""
  }

  /** The prefix declared for [namespace] in scope here, or null if none is. */
  private fun prefixOf(namespace: String): String? {
    var tag: XmlTagImpl? = this
    while (tag != null) {
      tag.attributeList.firstOrNull { it.getName().startsWith("xmlns:") && it.getValue() == namespace }
        ?.let { return it.getName().substringAfter(':') }
      tag = tag.parentNode as? XmlTagImpl
    }
    return null
  }

  override fun getAttributes(): Array<XmlAttribute> = synchronized(XML_LOCK) { attributeList.toTypedArray() }

  override fun getAttribute(name: String, namespace: String?): XmlAttribute? = synchronized(XML_LOCK) {
    attributeList.firstOrNull { it.getLocalName() == name && it.getNamespace() == (namespace ?: "") }
  }

  override fun getAttributeValue(qname: String): String? =
    synchronized(XML_LOCK) { attributeList.firstOrNull { it.getName() == qname }?.value }

  override fun getAttributeValue(name: String, namespace: String?): String? = getAttribute(name, namespace)?.value

  override fun setAttribute(name: String, namespace: String?, value: String): XmlAttribute = synchronized(XML_LOCK) {
    (getAttribute(name, namespace) as XmlAttributeImpl?)?.let { it.setValue(value); return it }
    val ns = namespace ?: ""
    val prefix = if (ns.isEmpty()) null else prefixOf(ns) ?: declareNamespace(ns)
    addAttribute(if (prefix == null) name else "$prefix:$name", value)
  }

  /** Declares [namespace] on the root tag ("android" for the Android namespace) and returns its prefix. */
  private fun declareNamespace(namespace: String): String {
    var root: XmlTagImpl = this
    while (true) root = root.parentNode as? XmlTagImpl ?: break
    val base = if (namespace == SdkConstants.ANDROID_URI) "android" else "ns"
    var prefix = base
    var n = 0
    while (root.getNamespaceByPrefix(prefix).isNotEmpty()) prefix = base + ++n
    root.addAttribute("xmlns:$prefix", namespace)
    return prefix
  }

  private fun addAttribute(qname: String, value: String): XmlAttribute {
    val last = attributeList.lastOrNull()
    val offset = last?.end ?: (start + 1 + this.qname.length)
    // Attributes written one per line get the new one on a line of its own.
    val separator = last?.let { lineIndentOf(it.start) }?.let { "\n" + it } ?: " "
    file.edit(offset, offset, separator + qname)
    val attribute = XmlAttributeImpl(file, offset + separator.length, qname)
    attribute.end = attribute.start + qname.length
    attribute.parentNode = this
    attributeList.add(attribute)
    attribute.setValue(value)
    return attribute
  }

  /** The whitespace before [offset] on its line, if only whitespace precedes it there; else null. */
  private fun lineIndentOf(offset: Int): String? {
    val text = file.content
    val prefix = text.substring(text.lastIndexOf('\n', offset - 1) + 1, offset)
    return if (prefix.isBlank()) prefix else null
  }

  /** Offset just after the start tag's '>'. */
  private fun startTagEnd(): Int {
    if (selfClosing) return end
    var i = attributeList.lastOrNull()?.end ?: (start + 1 + qname.length)
    while (i < end && file.content[i] != '>') i++
    return minOf(i + 1, end)
  }

  /** Offset of the end tag's "</", or [end] if the tag has none. */
  private fun endTagStart(): Int {
    if (selfClosing) return end
    val at = file.content.lastIndexOf("</", end - 1)
    return if (at >= startTagEnd()) at else end
  }

  override fun getSubTags(): Array<XmlTag> = synchronized(XML_LOCK) { subTags.toTypedArray() }

  override fun findSubTags(qname: String): Array<XmlTag> =
    synchronized(XML_LOCK) { subTags.filter { it.getName() == qname }.toTypedArray() }

  override fun getValue(): XmlTagValue = XmlTagValue {
    synchronized(XML_LOCK) { if (selfClosing) "" else file.content.substring(startTagEnd(), endTagStart()) }
  }

  override fun createChildTag(localName: String, namespace: String?, bodyText: String?, enforceNamespacesDeep: Boolean): XmlTag {
    val prefix = namespace?.takeIf { it.isNotEmpty() }?.let { synchronized(XML_LOCK) { prefixOf(it) } }
    val name = if (prefix == null) localName else "$prefix:$localName"
    return XmlFileImpl(project, null, if (bodyText.isNullOrEmpty()) "<$name/>" else "<$name>$bodyText</$name>").rootTag!!
  }

  /** Adds a copy of [subTag] as the first or last sub-tag, indented like its siblings. */
  override fun addSubTag(subTag: XmlTag, first: Boolean): XmlTag = synchronized(XML_LOCK) {
    val tag = XmlFileImpl(project, null, subTag.text).rootTag!!
    val fragment = tag.file.content.substring(tag.start, tag.end)
    if (selfClosing) {
      file.edit(file.content.lastIndexOf("/>", end - 1), end, "></$qname>")
      selfClosing = false
    }
    val ownIndent = lineIndentOf(start) ?: ""
    val childIndent = subTags.firstNotNullOfOrNull { lineIndentOf(it.start) } ?: "$ownIndent    "
    val bodyStart = startTagEnd()
    val bodyEnd = endTagStart()
    val (from, to, before, after) = when {
      subTags.isNotEmpty() && first -> listOf(subTags.first().start, subTags.first().start, "", "\n" + childIndent)
      subTags.isNotEmpty() -> listOf(subTags.last().end, subTags.last().end, "\n" + childIndent, "")
      file.content.substring(bodyStart, bodyEnd).isBlank() -> listOf(bodyStart, bodyEnd, "\n" + childIndent, "\n" + ownIndent)
      else -> listOf(bodyEnd, bodyEnd, "", "")
    }
    file.edit(from as Int, to as Int, "$before$fragment$after")
    val shift = from + (before as String).length - tag.start
    tag.walk { node ->
      node.file = file
      node.start += shift
      node.end += shift
    }
    tag.parentNode = this
    if (first) subTags.add(0, tag) else subTags.add(tag)
    file.save()
    tag
  }

  /** Removes the tag (and its line, when it fills one) from the file. */
  override fun delete() = synchronized(XML_LOCK) {
    val text = file.content
    var from = start
    var to = end
    val indent = lineIndentOf(start)
    val lineEnd = text.indexOf('\n', end).let { if (it < 0) text.length else it }
    if (indent != null && text.substring(end, lineEnd).isBlank()) {
      from = start - indent.length
      to = if (lineEnd < text.length) lineEnd + 1 else lineEnd
    }
    when (val parent = parentNode) {
      is XmlTagImpl -> parent.subTags.remove(this)
      is XmlFileImpl -> if (parent.rootTag === this) parent.rootTag = null
    }
    walk { it.valid = false }
    file.edit(from, to, "")
    file.save()
  }
}

class XmlAttributeImpl internal constructor(owner: XmlFileImpl, start: Int, private val qname: String) :
  XmlNodeImpl(owner, start), XmlAttribute {
  internal var valueElement: XmlAttributeValueImpl? = null

  override fun childNodes(): List<XmlNodeImpl> = listOfNotNull(valueElement)

  override fun getName(): String = qname

  override fun getLocalName(): String = qname.substringAfter(':')

  override fun getNamespace(): String {
    val prefix = if (':' in qname) qname.substringBefore(':') else ""
    if (prefix.isEmpty() || prefix == "xmlns") return ""
    return (parentNode as XmlTagImpl).getNamespaceByPrefix(prefix)
  }

  override fun getValue(): String? = valueElement?.value

  override fun getValueElement(): XmlAttributeValue? = valueElement

  /** Writes `="value"` after the name (replacing the old value) and saves the file. */
  fun setValue(value: String) = synchronized(XML_LOCK) {
    val text = "=\"" + value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;") + "\""
    file.edit(start + qname.length, end, text)
    end = start + qname.length + text.length
    valueElement = XmlAttributeValueImpl(file, start + qname.length + 1, end).also { it.parentNode = this }
    file.save()
  }
}

class XmlAttributeValueImpl internal constructor(owner: XmlFileImpl, start: Int, end: Int) :
  XmlNodeImpl(owner, start), XmlAttributeValue {
  init {
    this.end = end
  }

  override fun childNodes(): List<XmlNodeImpl> = emptyList()

  override fun getValue(): String = synchronized(XML_LOCK) {
    val raw = file.content.substring(start, end)
    val unquoted = if (raw.isNotEmpty() && (raw[0] == '"' || raw[0] == '\'')) {
      raw.substring(1, if (raw.length > 1 && raw.last() == raw[0]) raw.length - 1 else raw.length)
    } else raw
    XmlParser.decode(unquoted)
  }
}
