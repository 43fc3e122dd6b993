// Stand-in for the Android resource library: one resource declared by a module.
package com.android.ide.common.resources;

import com.android.ide.common.rendering.api.ResourceValue;
import com.android.resources.ResourceType;

public interface ResourceItem {
  String getName();

  ResourceType getType();

  ResourceValue getResourceValue();
}
