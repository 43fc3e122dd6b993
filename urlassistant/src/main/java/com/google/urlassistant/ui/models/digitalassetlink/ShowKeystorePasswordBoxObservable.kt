/*
 * Delegate for a Boolean flag on a FingerprintSelectionModel that tells its
 * showKeystorePasswordBoxListeners each time the flag changes.
 */
package com.google.urlassistant.ui.models.digitalassetlink

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class ShowKeystorePasswordBoxObservable(
  initialValue: Boolean,
  private val model: FingerprintSelectionModel,
) : ObservableProperty<Boolean>(initialValue) {
  override fun afterChange(
    property: KProperty<*>,
    oldValue: Boolean,
    newValue: Boolean,
  ) {
    // Only a change from true to false or from false to true notifies.
    if (oldValue != newValue) {
      model.showKeystorePasswordBoxListeners.forEach { l -> l.onChange(newValue) }
    }
  }
}
