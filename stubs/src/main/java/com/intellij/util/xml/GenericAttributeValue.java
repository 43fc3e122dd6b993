// Stand-in for the host IDE's API: a typed view of one attribute of a tag, read live from the XML.
package com.intellij.util.xml;

public interface GenericAttributeValue<T> {
  /** The attribute's text, or null when it is absent. */
  String getStringValue();

  /** The attribute's text as written, or null when it is absent. */
  String getRawText();

  /** The value converted to T (null when absent or not convertible). */
  T getValue();
}
