// Stand-in for the host IDE's API: a parsed XML file.
package com.intellij.psi.xml;

import com.intellij.psi.PsiFile;

public interface XmlFile extends PsiFile {
  /** The root tag, or null for a file without one. */
  XmlTag getRootTag();
}
