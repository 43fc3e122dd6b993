/*
 * Delegate for a list of FingerprintSelectionModel items that, after each assignment, hands the
 * new list to the model's fingerprintSelectionModelListeners.
 */
package com.google.urlassistant.ui.models.digitalassetlink

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class FingerprintSelectionModelsObservable(
  initialValue: List<FingerprintSelectionModel>,
  private val model: DigitalAssetLinkWindowModel,
) : ObservableProperty<List<FingerprintSelectionModel>>(initialValue) {
  override fun afterChange(
    property: KProperty<*>,
    oldValue: List<FingerprintSelectionModel>,
    newValue: List<FingerprintSelectionModel>,
  ) {
    // Comparison is by list equality, so a new list with equal elements in the same order notifies
    // nobody.
    model.fingerprintSelectionModelListeners.forEach { l ->
      if (oldValue != newValue) l.onChange(newValue)
    }
  }
}
