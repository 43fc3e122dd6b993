// Stand-in for the host IDE's API: a file or folder. Files on disk come from LocalFileSystem; other kinds
// (e.g. editor-only files) subclass this and override what they need.
package com.intellij.openapi.vfs;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;

public abstract class VirtualFile {
  public static final VirtualFile[] EMPTY_ARRAY = new VirtualFile[0];

  public abstract String getName();

  /** Path with '/' separators; for files on disk the absolute path. */
  public String getPath() { return getName(); }

  public boolean isValid() { return true; }

  public boolean isDirectory() { return false; }

  public boolean isInLocalFileSystem() { return false; }

  /** Creates an empty file {@code name} in this folder; fails if it exists. */
  public VirtualFile createChildData(Object requestor, String name) throws IOException {
    throw new IOException("Cannot create files in " + getPath());
  }

  /** A stream that replaces the file's content when closed. */
  public OutputStream getOutputStream(Object requestor) throws IOException {
    throw new IOException("Read-only file: " + getPath());
  }

  public byte[] contentsToByteArray() throws IOException {
    throw new IOException("No content: " + getPath());
  }

  public Path toNioPath() { throw new UnsupportedOperationException("Not a file on disk: " + getPath()); }
}
