/*
 * Lists the name of every category in one intent filter, in the filter's order, using an empty
 * string where a name has no value.
 */
package com.google.urlassistant.datalayer.feature.listlinks

import org.jetbrains.android.dom.manifest.IntentFilter

internal class CategoryNames (private val intentFilter: IntentFilter): () -> List<String> {

  override fun invoke(): List<String> =
  intentFilter.categories.map {category -> category.name.stringValue.orEmpty()}

}
