/*
 * Delegate for a CheckStatus property that, after each assignment, passes the new status to every
 * listener in the model's addAssetStatementsStatusListeners.
 */
package com.google.urlassistant.ui.models.digitalassetlink

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class AddAssetStatementsStatusObservable(initialValue: CheckStatus, private val model: DigitalAssetLinkWindowModel) : ObservableProperty<CheckStatus>(initialValue) {
  override fun afterChange(property: KProperty<*>, oldValue: CheckStatus, newValue: CheckStatus) {
    // Assigning an equal status notifies no listener.
    model.addAssetStatementsStatusListeners.forEach { l ->
      if (oldValue != newValue) l.onChange(newValue)
    }
  }
}
