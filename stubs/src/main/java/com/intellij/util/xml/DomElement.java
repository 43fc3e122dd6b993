// Stand-in for the host IDE's API: a typed view of an XML tag (or of nothing, when the tag is absent).
package com.intellij.util.xml;

import com.intellij.psi.xml.XmlElement;
import com.intellij.psi.xml.XmlTag;

public interface DomElement {
  /** The tag this element views, or null when there is none. */
  XmlTag getXmlTag();

  XmlElement getXmlElement();
}
