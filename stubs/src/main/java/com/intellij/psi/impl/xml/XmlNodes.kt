// Stand-in for the host IDE's API: the stand-in XML PSI tree. Each node knows its offsets in its file's text.
// Changes edit the text, move the offsets of the nodes after the edit, write the file to disk and tell the
// PSI listeners (PsiManager.addPsiTreeChangeListener). Tags made by createChildTag live in a file of their own
// until they are added.
package com.intellij.psi.impl.xml

import com.android.SdkConstants
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.impl.PsiManagerImpl
import com.intellij.psi.impl.PsiTreeChangeKind
import com.intellij.psi.xml.XmlAttribute
import com.intellij.psi.xml.XmlAttributeValue
import com.intellij.psi.xml.XmlDocument
import com.intellij.psi.xml.XmlElement
import com.intellij.psi.xml.XmlFile
import com.intellij.psi.xml.XmlTag
import com.intellij.psi.xml.XmlTagValue

/** One lock for all stand-in XML trees: readers on worker threads never see a half-done change. */
internal val XML_LOCK = Any()

abstract class XmlNodeImpl internal constructor(owner: XmlFileImpl?, internal var start: Int) : XmlElement {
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

  override fun getChildren(): Array<PsiElement> = synchronized(XML_LOCK) { childNodes().toTypedArray() }

  override fun getTextRange(): TextRange = synchronized(XML_LOCK) { TextRange(start, end) }

  override fun getTextOffset(): Int = synchronized(XML_LOCK) { start }

  override fun getText(): String = synchronized(XML_LOCK) { file.content.substring(start, end) }

  override fun isValid(): Boolean = valid && file.valid

  override fun toString() = "${javaClass.simpleName.removeSuffix("Impl")}(${getText().take(40)})"
}

class XmlFileImpl internal constructor(
  private val myProject: Project,
  private val myVirtualFile: VirtualFile?,
  text: String,
) : XmlNodeImpl(null, 0), XmlFile {
  internal var content: String = text
  private val document: XmlDocumentImpl

  /** For a tag made by createChildTag: the tag it was made for (namespace prefixes resolve there). */
  internal var contextTag: XmlTagImpl? = null

  init {
    file = this
    end = text.length
    document = XmlDocumentImpl(this)
    document.parentNode = this
    XmlParser(text, this).parseDocument(document)
  }

  override fun childNodes(): List<XmlNodeImpl> = listOf(document)

  override fun getProject(): Project = myProject

  override fun getVirtualFile(): VirtualFile? = myVirtualFile

  override fun getName(): String = myVirtualFile?.name ?: "dummy.xml"

  override fun getDocument(): XmlDocument = document

  override fun getRootTag(): XmlTag? = document.rootTag

  override fun getParent(): PsiElement? = null

  override fun delete() {
    throw UnsupportedOperationException("Cannot delete a file through PSI here")
  }

  /**
   * Replaces [start, end) of the text with [newText] and moves the nodes: those after the edit shift, those
   * around it grow or shrink, those inside it are no longer valid.
   */
  internal fun edit(start: Int, end: Int, newText: String) {
    val delta = newText.length - (end - start)
    content = content.substring(0, start) + newText + content.substring(end)
    walk { node ->
      when {
        node === this || node === document -> node.end += delta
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
    val vf = myVirtualFile ?: return
    vf.getOutputStream(this).use { it.write(content.toByteArray(Charsets.UTF_8)) }
  }

  /** Tells the project's PSI listeners of a change (files on disk only). */
  internal fun changed(kind: PsiTreeChangeKind, parent: PsiElement, child: PsiElement) {
    if (myVirtualFile != null) PsiManagerImpl.getInstance(myProject).fireChanged(kind, this, parent, child)
  }

  override fun toString() = "XmlFile(${getName()})"
}

class XmlDocumentImpl internal constructor(owner: XmlFileImpl) : XmlNodeImpl(owner, 0), XmlDocument {
  internal var rootTag: XmlTagImpl? = null

  init {
    end = owner.content.length
  }

  override fun childNodes(): List<XmlNodeImpl> = listOfNotNull(rootTag)

  override fun getRootTag(): XmlTag? = rootTag

  override fun delete() {
    throw UnsupportedOperationException("Cannot delete the document")
  }
}

class XmlTagImpl internal constructor(owner: XmlFileImpl, start: Int, private var qname: String) :
  XmlNodeImpl(owner, start), XmlTag {
  internal val attributeList = ArrayList<XmlAttributeImpl>()
  internal val subTags = ArrayList<XmlTagImpl>()
  internal var selfClosing = false

  override fun childNodes(): List<XmlNodeImpl> = attributeList + subTags

  override fun getName(): String = qname

  override fun getLocalName(): String = qname.substringAfter(':')

  override fun getNamespace(): String = getNamespaceByPrefix(if (':' in qname) qname.substringBefore(':') else "")

  /** The namespace URI bound to [prefix] here ("" for none). */
  fun getNamespaceByPrefix(prefix: String): String = synchronized(XML_LOCK) {
    if (prefix == "xml") return "http://www.w3.org/XML/1998/namespace"
    val declaration = if (prefix.isEmpty()) "xmlns" else "xmlns:$prefix"
    var tag: XmlTagImpl? = this
    while (tag != null) {
      tag.attributeList.firstOrNull { it.getName() == declaration }?.let { return it.getValue() ?: "" }
      tag = tag.parentNode as? XmlTagImpl ?: tag.file.contextTag
    }
    ""
  }

  /** The prefix declared for [namespace] in scope here, or null if none is. */
  internal fun prefixOf(namespace: String): String? {
    var tag: XmlTagImpl? = this
    while (tag != null) {
      for (attribute in tag.attributeList) {
        val name = attribute.getName()
        if (name.startsWith("xmlns:") && attribute.getValue() == namespace) return name.substringAfter(':')
      }
      tag = tag.parentNode as? XmlTagImpl ?: tag.file.contextTag
    }
    return null
  }

  override fun getAttributes(): Array<XmlAttribute> = synchronized(XML_LOCK) { attributeList.toTypedArray() }

  override fun getAttribute(qname: String): XmlAttribute? =
    synchronized(XML_LOCK) { attributeList.firstOrNull { it.getName() == qname } }

  override fun getAttribute(name: String, namespace: String?): XmlAttribute? = synchronized(XML_LOCK) {
    val ns = namespace ?: ""
    attributeList.firstOrNull { it.getLocalName() == name && it.getNamespace() == ns }
  }

  override fun getAttributeValue(qname: String): String? = getAttribute(qname)?.value

  override fun getAttributeValue(name: String, namespace: String?): String? = getAttribute(name, namespace)?.value

  override fun setAttribute(qname: String, value: String?): XmlAttribute? {
    val existing = getAttribute(qname)
    if (value == null) {
      existing?.delete()
      return null
    }
    if (existing != null) {
      existing.setValue(value)
      return existing
    }
    return addAttribute(qname, value)
  }

  override fun setAttribute(name: String, namespace: String?, value: String?): XmlAttribute? {
    val ns = namespace ?: ""
    val existing = getAttribute(name, ns)
    if (value == null) {
      existing?.delete()
      return null
    }
    if (existing != null) {
      existing.setValue(value)
      return existing
    }
    if (ns.isEmpty()) return addAttribute(name, value)
    val prefix = synchronized(XML_LOCK) { prefixOf(ns) } ?: declareNamespace(ns)
    return addAttribute("$prefix:$name", value)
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
    val attribute: XmlAttributeImpl
    synchronized(XML_LOCK) {
      val last = attributeList.lastOrNull()
      val offset = last?.end ?: (start + 1 + this.qname.length)
      // Attributes written one per line get the new one on a line of its own.
      val separator = last?.let { lineIndentOf(it.start) }?.let { "\n" + it } ?: " "
      val attributeText = "$qname=\"${XmlParser.encodeAttribute(value, '"')}\""
      file.edit(offset, offset, separator + attributeText)
      val attrStart = offset + separator.length
      attribute = XmlAttributeImpl(file, attrStart, qname)
      attribute.end = attrStart + attributeText.length
      attribute.parentNode = this
      val valueStart = attrStart + qname.length + 1
      attribute.valueElement = XmlAttributeValueImpl(file, valueStart, attribute.end).also { it.parentNode = attribute }
      attributeList.add(attribute)
      file.save()
    }
    file.changed(PsiTreeChangeKind.CHILD_ADDED, this, attribute)
    return attribute
  }

  /** The whitespace before [offset] on its line, if only whitespace precedes it there; else null. */
  internal fun lineIndentOf(offset: Int): String? {
    val text = file.content
    val lineStart = text.lastIndexOf('\n', offset - 1) + 1
    val prefix = text.substring(lineStart, offset)
    return if (prefix.isBlank()) prefix else null
  }

  /** Offset just after the start tag's '>'. */
  internal fun startTagEnd(): Int {
    if (selfClosing) return end
    val text = file.content
    var i = (attributeList.lastOrNull()?.end ?: (start + 1 + qname.length))
    while (i < end && text[i] != '>') i++
    return minOf(i + 1, end)
  }

  /** Offset of the end tag's "</", or [end] if the tag has none. */
  internal fun endTagStart(): Int {
    if (selfClosing) return end
    val text = file.content
    val at = text.lastIndexOf("</", end - 1)
    return if (at >= startTagEnd()) at else end
  }

  override fun getSubTags(): Array<XmlTag> = synchronized(XML_LOCK) { subTags.toTypedArray() }

  override fun findSubTags(qname: String): Array<XmlTag> =
    synchronized(XML_LOCK) { subTags.filter { it.getName() == qname }.toTypedArray() }

  override fun getValue(): XmlTagValue = object : XmlTagValue {
    override fun getText(): String = synchronized(XML_LOCK) {
      if (selfClosing) "" else file.content.substring(startTagEnd(), endTagStart())
    }

    override fun getTrimmedText(): String = XmlParser.decode(getText().trim())
  }

  override fun createChildTag(localName: String, namespace: String?, bodyText: String?, enforceNamespacesDeep: Boolean): XmlTag {
    val ns = namespace ?: ""
    val prefix = if (ns.isEmpty() || ns == getNamespace()) null else synchronized(XML_LOCK) { prefixOf(ns) }
    val name = if (prefix.isNullOrEmpty()) localName else "$prefix:$localName"
    val text = if (bodyText.isNullOrEmpty()) "<$name/>" else "<$name>$bodyText</$name>"
    val fragment = XmlFileImpl(getProject(), null, text)
    fragment.contextTag = this
    return fragment.getRootTag()!!
  }

  override fun addSubTag(subTag: XmlTag, first: Boolean): XmlTag {
    val added: XmlTagImpl
    synchronized(XML_LOCK) {
      val source = subTag as XmlTagImpl
      // A tag already in some file is copied.
      val tag = if (source.file.getVirtualFile() == null && source.parentNode is XmlDocumentImpl) source
        else (XmlFileImpl(getProject(), null, source.getText()).getRootTag() as XmlTagImpl)
      val fragmentText = tag.file.content.substring(tag.start, tag.end)
      if (selfClosing) openSelfClosing()
      val ownIndent = lineIndentOf(start) ?: ""
      val childIndent = subTags.firstNotNullOfOrNull { lineIndentOf(it.start) } ?: "$ownIndent    "
      val offset: Int
      val insertText: String
      val tagOffsetInInsert: Int
      val bodyStart = startTagEnd()
      val bodyEnd = endTagStart()
      when {
        first && subTags.isNotEmpty() -> {
          offset = subTags.first().start
          insertText = fragmentText + "\n" + childIndent
          tagOffsetInInsert = 0
          file.edit(offset, offset, insertText)
        }
        subTags.isNotEmpty() && !first -> {
          offset = subTags.last().end
          insertText = "\n" + childIndent + fragmentText
          tagOffsetInInsert = 1 + childIndent.length
          file.edit(offset, offset, insertText)
        }
        file.content.substring(bodyStart, bodyEnd).isBlank() -> {
          offset = bodyStart
          insertText = "\n" + childIndent + fragmentText + "\n" + ownIndent
          tagOffsetInInsert = 1 + childIndent.length
          file.edit(bodyStart, bodyEnd, insertText)
        }
        else -> {
          offset = bodyEnd
          insertText = fragmentText
          tagOffsetInInsert = 0
          file.edit(offset, offset, insertText)
        }
      }
      val shift = offset + tagOffsetInInsert - tag.start
      tag.walk { node ->
        node.file = file
        node.start += shift
        node.end += shift
      }
      tag.parentNode = this
      if (first) subTags.add(0, tag) else subTags.add(tag)
      added = tag
      file.save()
    }
    file.changed(PsiTreeChangeKind.CHILD_ADDED, this, added)
    return added
  }

  /** Turns `<tag/>` into `<tag></tag>` so that it can hold sub-tags. */
  private fun openSelfClosing() {
    val text = file.content
    val slash = text.lastIndexOf("/>", end - 1)
    file.edit(slash, end, "></$qname>")
    selfClosing = false
  }

  override fun delete() {
    val parent: XmlNodeImpl?
    synchronized(XML_LOCK) {
      parent = parentNode
      val text = file.content
      var from = start
      var to = end
      val indent = lineIndentOf(start)
      val lineEnd = text.indexOf('\n', end).let { if (it < 0) text.length else it }
      if (indent != null && text.substring(end, lineEnd).isBlank()) {
        // The tag fills its line: the whole line goes.
        from = start - indent.length
        to = if (lineEnd < text.length) lineEnd + 1 else lineEnd
      }
      (parent as? XmlTagImpl)?.subTags?.remove(this)
      if (parent is XmlDocumentImpl && parent.rootTag === this) parent.rootTag = null
      walk { it.valid = false }
      file.edit(from, to, "")
      file.save()
    }
    file.changed(PsiTreeChangeKind.CHILD_REMOVED, parent ?: file, this)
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

  override fun getParent(): XmlTag = parentNode as XmlTag

  override fun setValue(value: String) {
    synchronized(XML_LOCK) {
      val element = valueElement
      if (element == null) {
        val valueText = "=\"${XmlParser.encodeAttribute(value, '"')}\""
        file.edit(end, end, valueText)
        valueElement = XmlAttributeValueImpl(file, end - valueText.length + 1, end).also { it.parentNode = this }
      } else {
        val raw = file.content.substring(element.start, element.end)
        val quote = raw.firstOrNull()?.takeIf { it == '"' || it == '\'' }
        val newText = if (quote != null) quote + XmlParser.encodeAttribute(value, quote) + quote
          else "\"" + XmlParser.encodeAttribute(value, '"') + "\""
        file.edit(element.start, element.end, newText)
      }
      file.save()
    }
    file.changed(PsiTreeChangeKind.CHILD_REPLACED, this, valueElement!!)
  }

  override fun delete() {
    val tag = parentNode as XmlTagImpl
    synchronized(XML_LOCK) {
      val text = file.content
      var from = start
      while (from > 0 && text[from - 1].isWhitespace()) from--
      tag.attributeList.remove(this)
      walk { it.valid = false }
      file.edit(from, end, "")
      file.save()
    }
    file.changed(PsiTreeChangeKind.CHILD_REMOVED, tag, this)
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

  override fun delete() = (parentNode as XmlAttributeImpl).delete()
}
