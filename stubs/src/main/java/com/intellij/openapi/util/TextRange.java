// Stand-in for the host IDE's API: a range of text offsets, end exclusive.
package com.intellij.openapi.util;

public class TextRange {
  private final int myStartOffset;
  private final int myEndOffset;

  public TextRange(int startOffset, int endOffset) {
    if (startOffset > endOffset) throw new IllegalArgumentException("Invalid range: " + startOffset + ", " + endOffset);
    myStartOffset = startOffset;
    myEndOffset = endOffset;
  }

  public static TextRange create(int startOffset, int endOffset) { return new TextRange(startOffset, endOffset); }

  public final int getStartOffset() { return myStartOffset; }

  public final int getEndOffset() { return myEndOffset; }

  public final int getLength() { return myEndOffset - myStartOffset; }

  public boolean isEmpty() { return myStartOffset == myEndOffset; }

  public boolean contains(TextRange range) {
    return myStartOffset <= range.getStartOffset() && range.getEndOffset() <= myEndOffset;
  }

  public boolean contains(int offset) { return myStartOffset <= offset && offset < myEndOffset; }

  public boolean intersects(TextRange range) {
    return myStartOffset <= range.getEndOffset() && range.getStartOffset() <= myEndOffset;
  }

  public String substring(String text) { return text.substring(myStartOffset, myEndOffset); }

  public TextRange shiftRight(int delta) { return new TextRange(myStartOffset + delta, myEndOffset + delta); }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof TextRange)) return false;
    TextRange other = (TextRange) o;
    return myStartOffset == other.myStartOffset && myEndOffset == other.myEndOffset;
  }

  @Override
  public int hashCode() { return myStartOffset * 31 + myEndOffset; }

  @Override
  public String toString() { return "(" + myStartOffset + "," + myEndOffset + ")"; }
}
