// Stand-in for the host IDE's API: string helpers.
package com.intellij.openapi.util.text;

public final class StringUtil {
  private StringUtil() {}

  public static boolean isNotEmpty(String s) { return s != null && !s.isEmpty(); }
}
