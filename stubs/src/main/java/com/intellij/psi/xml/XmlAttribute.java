// Stand-in for the host IDE's API: an attribute of an XML tag.
package com.intellij.psi.xml;

public interface XmlAttribute extends XmlElement {
  /** The qualified name as written, e.g. "android:scheme". */
  String getName();

  String getLocalName();

  /** The namespace URI ("" when the name has no prefix). */
  String getNamespace();

  /** The value with entities decoded, or null when the attribute has none. */
  String getValue();

  XmlAttributeValue getValueElement();
}
