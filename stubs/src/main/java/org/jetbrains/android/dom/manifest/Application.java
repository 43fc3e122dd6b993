// Stand-in for the IDE's Android support: the &lt;application&gt; element of a manifest.
package org.jetbrains.android.dom.manifest;

import com.intellij.util.xml.DomElement;
import java.util.List;

public interface Application extends DomElement {
  /** The &lt;activity&gt; elements in document order. */
  List<Activity> getActivities();

  /** The &lt;activity-alias&gt; elements in document order. */
  List<ActivityAlias> getActivityAliases();
}
