// Stand-in for the Android resource library: the resources of a module.
package com.android.ide.common.resources;

import com.android.resources.ResourceNamespace;
import com.android.resources.ResourceType;
import java.util.List;

public interface ResourceRepository {
  /** The resources named {@code name} of this type (empty when there is none). */
  List<ResourceItem> getResources(ResourceNamespace namespace, ResourceType type, String name);
}
