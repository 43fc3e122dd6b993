// Stand-in for the Kotlin compiler helpers: a mutable copy of a list that may be null.
package org.jetbrains.kotlin.fir.builder

/** A new mutable list with the elements of this list; empty for null or an empty list. */
fun <T> List<T>?.toMutableOrEmptyForImmutable(): MutableList<T> = this?.toMutableList() ?: mutableListOf()
