// Stand-in for the host IDE's API: a small, forgiving XML parser building the PSI tree with offsets.
// Comments, processing instructions, CDATA and DOCTYPE are skipped; unclosed tags end at the end of the text.
package com.intellij.psi.impl.xml

/**
 * Unlike the IDE's XML PSI, which also holds comment, text and error elements, the tree built here
 * has only tags, attributes and attribute values, each with start and end offsets.
 */
internal class XmlParser(private val text: String, private val file: XmlFileImpl) {
  private var pos = 0

  /** Parses the whole text into the file's root tag (if any). */
  fun parseDocument() {
    val stack = ArrayList<XmlTagImpl>()
    while (pos < text.length) {
      val lt = text.indexOf('<', pos)
      if (lt < 0) break
      pos = lt
      when {
        text.startsWith("<!--", pos) -> skipPast("-->")
        text.startsWith("<![CDATA[", pos) -> skipPast("]]>")
        text.startsWith("<?", pos) -> skipPast("?>")
        text.startsWith("<!", pos) -> skipPast(">")
        text.startsWith("</", pos) -> {
          val nameStart = pos + 2
          val nameEnd = scanName(nameStart)
          val name = text.substring(nameStart, nameEnd)
          val close = text.indexOf('>', nameEnd).let { if (it < 0) text.length else it + 1 }
          // An end tag that matches no open tag is dropped without trace, where the IDE's parser
          // would mark it as an error.
          val index = stack.indexOfLast { it.name == name }
          if (index >= 0) {
            // Tags left open inside end where this end tag starts.
            while (stack.size > index + 1) stack.removeAt(stack.size - 1).end = pos
            stack.removeAt(stack.size - 1).end = close
          }
          pos = close
        }
        else -> {
          val tag = parseStartTag() ?: continue
          val parent = stack.lastOrNull()
          tag.parentNode = parent ?: file
          if (parent != null) parent.subTags.add(tag) else if (file.rootTag == null) file.rootTag = tag
          if (!tag.selfClosing) stack.add(tag)
        }
      }
    }
    for (open in stack) open.end = text.length
  }

  /** Parses the start tag at [pos]; returns null (and moves on) if no name follows '<'. */
  private fun parseStartTag(): XmlTagImpl? {
    val start = pos
    val nameEnd = scanName(start + 1)
    if (nameEnd == start + 1) {
      pos = start + 1
      return null
    }
    val tag = XmlTagImpl(file, start, text.substring(start + 1, nameEnd))
    pos = nameEnd
    while (pos < text.length) {
      skipSpaces()
      if (pos >= text.length) break
      val c = text[pos]
      if (c == '>') {
        pos++
        tag.end = pos
        return tag
      }
      if (c == '/' && text.startsWith("/>", pos)) {
        pos += 2
        tag.end = pos
        tag.selfClosing = true
        return tag
      }
      if (c == '<') break
      val attrStart = pos
      val attrNameEnd = scanName(pos)
      if (attrNameEnd == pos) {
        pos++
        continue
      }
      val attribute = XmlAttributeImpl(file, attrStart, text.substring(attrStart, attrNameEnd))
      attribute.parentNode = tag
      pos = attrNameEnd
      attribute.end = pos
      val afterName = pos
      skipSpaces()
      if (pos < text.length && text[pos] == '=') {
        pos++
        skipSpaces()
        if (pos < text.length && (text[pos] == '"' || text[pos] == '\'')) {
          val quote = text[pos]
          val close = text.indexOf(quote, pos + 1).let { if (it < 0) text.length else it + 1 }
          val value = XmlAttributeValueImpl(file, pos, close)
          value.parentNode = attribute
          attribute.valueElement = value
          pos = close
        } else {
          val valueStart = pos
          while (pos < text.length && !text[pos].isWhitespace() && text[pos] != '>' && !text.startsWith("/>", pos)) pos++
          val value = XmlAttributeValueImpl(file, valueStart, pos)
          value.parentNode = attribute
          attribute.valueElement = value
        }
        attribute.end = pos
      } else {
        pos = afterName
      }
      tag.attributeList.add(attribute)
    }
    tag.end = pos
    return tag
  }

  private fun scanName(from: Int): Int {
    var i = from
    while (i < text.length && (text[i].isLetterOrDigit() || text[i] in "_:-.")) i++
    return i
  }

  private fun skipSpaces() {
    while (pos < text.length && text[pos].isWhitespace()) pos++
  }

  private fun skipPast(terminator: String) {
    val at = text.indexOf(terminator, pos)
    pos = if (at < 0) text.length else at + terminator.length
  }

  companion object {
    private val ENTITY = Regex("&(#x[0-9a-fA-F]+|#[0-9]+|lt|gt|amp|quot|apos);")

    fun decode(raw: String): String = if ('&' !in raw) raw else ENTITY.replace(raw) { m ->
      val name = m.groupValues[1]
      when {
        name.startsWith("#x") -> String(Character.toChars(name.substring(2).toInt(16)))
        name.startsWith("#") -> String(Character.toChars(name.substring(1).toInt()))
        name == "lt" -> "<"
        name == "gt" -> ">"
        name == "amp" -> "&"
        name == "quot" -> "\""
        else -> "'"
      }
    }
  }
}
