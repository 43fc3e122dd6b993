// Stand-in for the host IDE's API: the raw text between a tag's start and end.
package com.intellij.psi.xml;

public interface XmlTagValue {
  String getText();
}
