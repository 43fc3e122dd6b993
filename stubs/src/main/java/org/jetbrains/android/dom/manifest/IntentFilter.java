// Stand-in for the IDE's Android support: an &lt;intent-filter&gt; element.
package org.jetbrains.android.dom.manifest;

import com.intellij.util.xml.DomElement;
import java.util.List;

public interface IntentFilter extends DomElement {
  List<Action> getActions();

  List<Category> getCategories();

  List<Data> getDataElements();
}
