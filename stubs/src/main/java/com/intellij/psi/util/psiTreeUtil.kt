// Stand-in for the host IDE's API: the end offset of an element in its file.
package com.intellij.psi.util

import com.intellij.psi.PsiElement

val PsiElement.endOffset: Int get() = textRange.endOffset
