// Stand-in for the host IDE's API: an XML tag. Names with a prefix ("android:name") are resolved through the xmlns declarations
// in scope; changes are written to the file on disk at once.
package com.intellij.psi.xml;

public interface XmlTag extends XmlElement {
  XmlTag[] EMPTY = new XmlTag[0];

  /** The qualified name as written, e.g. "intent-filter" or "tools:node". */
  String getName();

  String getLocalName();

  String getNamespace();

  XmlAttribute[] getAttributes();

  /** The attribute with this qualified name as written. */
  XmlAttribute getAttribute(String qname);

  /** The attribute with this local name in namespace {@code namespace} ("" for none). */
  XmlAttribute getAttribute(String name, String namespace);

  String getAttributeValue(String qname);

  String getAttributeValue(String name, String namespace);

  /** Sets (or adds) the attribute with this qualified name; null removes it. */
  XmlAttribute setAttribute(String qname, String value);

  /** Sets (or adds) the attribute {@code name} of namespace {@code namespace}; null removes it. */
  XmlAttribute setAttribute(String name, String namespace, String value);

  XmlTag[] getSubTags();

  XmlTag[] findSubTags(String qname);

  XmlTagValue getValue();

  /** A new tag, not yet in the file; add it with addSubTag. */
  XmlTag createChildTag(String localName, String namespace, String bodyText, boolean enforceNamespacesDeep);

  /** Adds {@code subTag} (first or last among the sub-tags) and returns the tag now in the file. */
  XmlTag addSubTag(XmlTag subTag, boolean first);
}
