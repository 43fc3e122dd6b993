/*
 * Answers whether one pattern is absent from the shared non-unique set, forcing that lazy set only
 * when invoked.
 */
package com.google.urlassistant.datalayer.feature.listlinks

internal class NotInNonuniqueLinks(
  private val interpretedUrlPattern: String,
  private val nonuniqueLinksDelegate: Lazy<Set<String>>) : () -> Boolean {
  override fun invoke(): Boolean {
    return interpretedUrlPattern !in nonuniqueLinksDelegate.value
  }
}
