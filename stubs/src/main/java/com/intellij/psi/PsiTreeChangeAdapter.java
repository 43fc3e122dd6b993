// Stand-in for the host IDE's API: a PsiTreeChangeListener to override selectively.
package com.intellij.psi;

public abstract class PsiTreeChangeAdapter implements PsiTreeChangeListener {}
