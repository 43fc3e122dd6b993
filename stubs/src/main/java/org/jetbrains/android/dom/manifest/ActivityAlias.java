// Stand-in for the IDE's Android support: an &lt;activity-alias&gt; element.
package org.jetbrains.android.dom.manifest;

import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.GenericAttributeValue;
import java.util.List;

public interface ActivityAlias extends DomElement {
  GenericAttributeValue<String> getName();

  GenericAttributeValue<String> getExported();

  GenericAttributeValue<String> getEnabled();

  List<IntentFilter> getIntentFilters();
}
