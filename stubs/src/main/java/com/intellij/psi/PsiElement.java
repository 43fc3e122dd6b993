// Stand-in for the host IDE's API: an element of a parsed file, with its text range in the file.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;

public interface PsiElement {
  PsiElement[] EMPTY_ARRAY = new PsiElement[0];

  Project getProject();

  /** The file holding this element (for a file: itself). */
  PsiFile getContainingFile();

  PsiElement getParent();

  PsiElement[] getChildren();

  /** Offsets in the containing file, end exclusive. */
  TextRange getTextRange();

  String getText();

  boolean isValid();
}
