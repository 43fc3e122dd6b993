// Stand-in for the host IDE's API: listener of VirtualFileManager.VFS_CHANGES.
package com.intellij.openapi.vfs.newvfs;

import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import java.util.List;

public interface BulkFileListener {
  void after(List<? extends VFileEvent> events);
}
