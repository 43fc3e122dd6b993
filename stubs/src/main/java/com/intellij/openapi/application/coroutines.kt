// Stand-in for the host IDE's API: the coroutine dispatcher of the UI thread (the Swing event dispatch thread).
package com.intellij.openapi.application

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing

@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineDispatcher
  get() = Dispatchers.Swing
