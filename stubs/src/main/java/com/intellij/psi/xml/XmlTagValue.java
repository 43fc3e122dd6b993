// Stand-in for the host IDE's API: the text between a tag's start and end.
package com.intellij.psi.xml;

public interface XmlTagValue {
  /** The raw text between the tags. */
  String getText();

  String getTrimmedText();
}
