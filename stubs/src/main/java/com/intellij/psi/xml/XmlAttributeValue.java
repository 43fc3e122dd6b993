// Stand-in for the host IDE's API: the quoted value of an XML attribute.
package com.intellij.psi.xml;

public interface XmlAttributeValue extends XmlElement {
  /** The value without the quotes, entities decoded. */
  String getValue();
}
