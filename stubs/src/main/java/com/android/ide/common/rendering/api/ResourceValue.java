// Stand-in for the Android resource library: the value of a resource.
package com.android.ide.common.rendering.api;

public interface ResourceValue {
  /** The value text (for a string: with its escapes resolved). */
  String getValue();
}
