// Stand-in for the host IDE's API: progress and cancellation of a running task.
package com.intellij.openapi.progress;

public interface ProgressIndicator {
  void start();

  void stop();

  void cancel();

  boolean isCanceled();

  /** Throws ProcessCanceledException when the task was cancelled. */
  void checkCanceled() throws ProcessCanceledException;

  String getText();

  void setText(String text);

  double getFraction();

  void setFraction(double fraction);
}
