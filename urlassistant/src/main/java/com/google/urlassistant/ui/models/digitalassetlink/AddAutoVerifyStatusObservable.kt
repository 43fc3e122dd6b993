/*
 * Delegate for a CheckStatus property that, after each assignment, forwards the new status to the
 * model's addAutoVerifyStatusListeners.
 */
package com.google.urlassistant.ui.models.digitalassetlink

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class AddAutoVerifyStatusObservable(initialValue: CheckStatus, private val model: DigitalAssetLinkWindowModel) : ObservableProperty<CheckStatus>(initialValue) {
  override fun afterChange(property: KProperty<*>, oldValue: CheckStatus, newValue: CheckStatus) {
    // Listeners are skipped when the new status equals the old one.
    model.addAutoVerifyStatusListeners.forEach { l ->
      if (oldValue != newValue) l.onChange(newValue)
    }
  }
}
