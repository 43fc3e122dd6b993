// Stand-in for the IDE's Android support: an &lt;category&gt; element of an intent filter.
package org.jetbrains.android.dom.manifest;

import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.GenericAttributeValue;

public interface Category extends DomElement {
  /** android:name */
  GenericAttributeValue<String> getName();
}
