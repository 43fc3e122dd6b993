// Stand-in for the host IDE's API: a class declaration.
package com.intellij.psi;

public interface PsiClass extends PsiElement {
  String getName();

  String getQualifiedName();
}
