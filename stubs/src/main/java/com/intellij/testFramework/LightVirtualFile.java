// Stand-in for the host IDE's API: a file that lives only in memory (e.g. behind an editor tab).
package com.intellij.testFramework;

import com.intellij.openapi.vfs.VirtualFile;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class LightVirtualFile extends VirtualFile {
  private final String name;
  private CharSequence content;
  private long timeStamp = System.currentTimeMillis();

  public LightVirtualFile(String name) {
    this(name, "");
  }

  public LightVirtualFile(String name, CharSequence content) {
    this.name = name;
    this.content = content;
  }

  @Override
  public String getName() {
    return name;
  }

  public CharSequence getContent() {
    return content;
  }

  public void setContent(CharSequence content) {
    this.content = content;
    timeStamp = System.currentTimeMillis();
  }

  @Override
  public boolean isWritable() {
    return true;
  }

  @Override
  public byte[] contentsToByteArray() {
    return content.toString().getBytes(StandardCharsets.UTF_8);
  }

  @Override
  public OutputStream getOutputStream(Object requestor) {
    return new ByteArrayOutputStream() {
      @Override
      public void close() {
        setContent(toString(StandardCharsets.UTF_8));
      }
    };
  }

  @Override
  public long getTimeStamp() {
    return timeStamp;
  }

  @Override
  public long getLength() {
    return contentsToByteArray().length;
  }
}
