// Stand-in for the Kotlin IDE helpers: offsets of an element in its file.
package org.jetbrains.kotlin.psi.psiUtil

import com.intellij.psi.PsiElement

val PsiElement.startOffset: Int get() = textRange.startOffset

val PsiElement.endOffset: Int get() = textRange.endOffset
