/*
 * Reports where an XML tag sits: its file's virtual-file path plus the tag's start and end text
 * offsets.
 */
package com.google.urlassistant.datalayer.feature.listlinks

import com.intellij.psi.xml.XmlTag
import org.jetbrains.kotlin.psi.psiUtil.endOffset
import org.jetbrains.kotlin.psi.psiUtil.startOffset

internal class XmlTagRange(private val xmlTag: XmlTag) : () -> Triple<String, Int, Int> {

  override fun invoke(): Triple<String, Int, Int> {
    return Triple(
        xmlTag.containingFile.virtualFile.path, xmlTag.startOffset, xmlTag.endOffset)
  }
}
