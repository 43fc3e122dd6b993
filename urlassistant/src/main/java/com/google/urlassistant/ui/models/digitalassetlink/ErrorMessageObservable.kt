/*
 * Delegate for a String property of a FingerprintSelectionModel that notifies its
 * errorMessageListeners after assignment.
 */
package com.google.urlassistant.ui.models.digitalassetlink

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class ErrorMessageObservable(
  initialValue: String,
  private val model: FingerprintSelectionModel,
) : ObservableProperty<String>(initialValue) {
  override fun afterChange(property: KProperty<*>, oldValue: String, newValue: String) {
    // Assigning the same text again triggers no listener calls.
    if (oldValue != newValue) {
      model.errorMessageListeners.forEach { l -> l.onChange(newValue) }
    }
  }
}
