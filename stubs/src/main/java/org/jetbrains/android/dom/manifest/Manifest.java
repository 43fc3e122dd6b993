// Stand-in for the IDE's Android support: the manifest DOM, a live view of an AndroidManifest.xml (see AndroidUtils.loadDomElement).
package org.jetbrains.android.dom.manifest;

import com.intellij.util.xml.DomElement;

public interface Manifest extends DomElement {
  /** The &lt;application&gt; element (a view of nothing, with empty lists, when the tag is absent). */
  Application getApplication();
}
