// Stand-in for the IDE's Android support: a &lt;data&gt; element of an intent filter.
package org.jetbrains.android.dom.manifest;

import com.intellij.util.xml.DomElement;

public interface Data extends DomElement {}
