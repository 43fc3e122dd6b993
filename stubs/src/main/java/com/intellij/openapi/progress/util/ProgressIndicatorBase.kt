// Stand-in for the host IDE's API: a plain progress indicator that keeps its text, fraction and cancel state.
package com.intellij.openapi.progress.util

import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator

open class ProgressIndicatorBase : ProgressIndicator {
  @Volatile private var canceled = false
  @Volatile private var text: String? = null
  @Volatile private var fraction = 0.0

  override fun start() {
    canceled = false
  }

  override fun stop() {}

  override fun cancel() {
    canceled = true
  }

  override fun isCanceled() = canceled

  override fun checkCanceled() {
    if (canceled) throw ProcessCanceledException()
  }

  override fun getText(): String? = text

  override fun setText(text: String?) {
    this.text = text
  }

  override fun getFraction() = fraction

  override fun setFraction(fraction: Double) {
    this.fraction = fraction
  }
}
