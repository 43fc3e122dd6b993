// Stand-in for the host IDE's API: an XML tag. Prefixed names ("android:name") resolve through the xmlns
// declarations in scope; changes are written to the file on disk at once.
package com.intellij.psi.xml;

public interface XmlTag extends XmlElement {
  /** The qualified name as written, e.g. "intent-filter". */
  String getName();

  XmlAttribute[] getAttributes();

  /** The attribute with this local name in namespace {@code namespace} ("" for none). */
  XmlAttribute getAttribute(String name, String namespace);

  /** The value of the attribute with this qualified name as written. */
  String getAttributeValue(String qname);

  String getAttributeValue(String name, String namespace);

  /** Sets (or adds) the attribute {@code name} of namespace {@code namespace}. */
  XmlAttribute setAttribute(String name, String namespace, String value);

  XmlTag[] getSubTags();

  XmlTag[] findSubTags(String qname);

  XmlTagValue getValue();

  /** A new tag, not yet in the file; add it with addSubTag. */
  XmlTag createChildTag(String localName, String namespace, String bodyText, boolean enforceNamespacesDeep);

  /** Adds a copy of {@code subTag} (first or last among the sub-tags) and returns the tag now in the file. */
  XmlTag addSubTag(XmlTag subTag, boolean first);

  /** Removes the tag from its file; the file on disk is updated. */
  void delete();
}
