// Stand-in for the host IDE's API: a range of text offsets, end exclusive.
package com.intellij.openapi.util;

/**
 * Unlike IntelliJ's TextRange: no equals or hashCode, and no offset checks.
 */
public class TextRange {
  private final int myStartOffset;
  private final int myEndOffset;

  public TextRange(int startOffset, int endOffset) {
    myStartOffset = startOffset;
    myEndOffset = endOffset;
  }

  public final int getStartOffset() { return myStartOffset; }

  public final int getEndOffset() { return myEndOffset; }

  public boolean isEmpty() { return myStartOffset == myEndOffset; }

  public boolean contains(TextRange range) {
    return myStartOffset <= range.getStartOffset() && range.getEndOffset() <= myEndOffset;
  }

  public boolean contains(int offset) { return myStartOffset <= offset && offset < myEndOffset; }
}
