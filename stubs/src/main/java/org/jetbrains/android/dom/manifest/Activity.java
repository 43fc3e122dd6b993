// Stand-in for the IDE's Android support: an &lt;activity&gt; element.
package org.jetbrains.android.dom.manifest;

import com.intellij.psi.PsiClass;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.GenericAttributeValue;
import java.util.List;

public interface Activity extends DomElement {
  /** android:name; the value is the activity's class found in the module's sources. */
  GenericAttributeValue<PsiClass> getActivityClass();

  GenericAttributeValue<String> getExported();

  GenericAttributeValue<String> getEnabled();

  List<IntentFilter> getIntentFilters();
}
