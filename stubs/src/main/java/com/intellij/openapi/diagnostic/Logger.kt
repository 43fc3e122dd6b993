// Stand-in for the host IDE's API: a logger over java.util.logging. `error` logs and never throws.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger private constructor(name: String) {
  private val delegate = java.util.logging.Logger.getLogger(name)

  fun warn(message: String?) = delegate.log(Level.WARNING, message)

  fun warn(t: Throwable) = delegate.log(Level.WARNING, t.message, t)

  fun warn(message: String?, t: Throwable?) = delegate.log(Level.WARNING, message, t)

  fun error(t: Throwable) = delegate.log(Level.SEVERE, t.message, t)

  fun error(message: String?, t: Throwable?) = delegate.log(Level.SEVERE, message, t)

  companion object {
    @JvmStatic
    fun getInstance(category: String): Logger = Logger(category)

    // Names the logger by the bare class name, while the platform adds a "#" prefix.
    @JvmStatic
    fun getInstance(cl: Class<*>): Logger = Logger(cl.name)
  }
}
