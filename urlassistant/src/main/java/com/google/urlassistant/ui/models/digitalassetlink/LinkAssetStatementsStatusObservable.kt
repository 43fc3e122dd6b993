/*
 * Delegate for a CheckStatus property that, after each assignment, forwards the new status to the
 * model's linkAssetStatementsStatusListeners.
 */
package com.google.urlassistant.ui.models.digitalassetlink

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class LinkAssetStatementsStatusObservable(initialValue: CheckStatus, private val model: DigitalAssetLinkWindowModel) : ObservableProperty<CheckStatus>(initialValue) {
  override fun afterChange(property: KProperty<*>, oldValue: CheckStatus, newValue: CheckStatus) {
    // Assigning a status equal to the current one notifies no listener.
    model.linkAssetStatementsStatusListeners.forEach { l ->
      if (oldValue != newValue) l.onChange(newValue)
    }
  }
}
