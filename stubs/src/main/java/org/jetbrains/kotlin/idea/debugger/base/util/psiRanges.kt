// Stand-in for the Kotlin IDE helpers: the elements of given types that meet a text range of a file.
package org.jetbrains.kotlin.idea.debugger.base.util

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

/**
 * Starts at the innermost element at [range]'s start, goes up to the first element covering all of [range], then
 * returns that element and its descendants that are of one of [classes] and meet [range], in tree order (so the
 * exact range of a tag gives that tag first).
 */
fun <T : PsiElement> findElementsOfTypeInRange(file: PsiFile, range: TextRange, vararg classes: Class<out T>): List<T> {
  var element: PsiElement = file
  while (true) {
    element = element.children.firstOrNull { it.textRange.contains(range.startOffset) } ?: break
  }
  while (!element.textRange.contains(range) && element.parent != null) element = element.parent
  val result = ArrayList<T>()
  fun visit(e: PsiElement) {
    val r = e.textRange
    val meets = if (range.isEmpty) r.startOffset <= range.startOffset && range.startOffset <= r.endOffset
      else r.startOffset < range.endOffset && range.startOffset < r.endOffset
    if (!meets) return
    @Suppress("UNCHECKED_CAST")
    if (classes.any { it.isInstance(e) }) result.add(e as T)
    for (child in e.children) visit(child)
  }
  visit(element)
  return result
}
