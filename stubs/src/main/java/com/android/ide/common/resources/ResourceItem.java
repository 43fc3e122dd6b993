// Stand-in for the Android resource library: one resource declared by a module.
package com.android.ide.common.resources;

import com.android.ide.common.rendering.api.ResourceValue;

public interface ResourceItem {
  ResourceValue getResourceValue();
}
