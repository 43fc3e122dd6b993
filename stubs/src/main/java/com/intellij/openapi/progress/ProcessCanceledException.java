// Stand-in for the host IDE's API: thrown when a running task was cancelled.
package com.intellij.openapi.progress;

public class ProcessCanceledException extends RuntimeException {
  public ProcessCanceledException() {}
}
