// Stand-in for the Kotlin compiler helpers: lenient reading of a boolean setting.
package org.jetbrains.kotlin.cli.common

/** "", yes, true, on, y → true; null, no, false, off, n → false (any case); anything else → null. */
fun String?.toBooleanLenient(): Boolean? = when (this?.lowercase()) {
  "", "yes", "true", "on", "y" -> true
  null, "no", "false", "off", "n" -> false
  else -> null
}
