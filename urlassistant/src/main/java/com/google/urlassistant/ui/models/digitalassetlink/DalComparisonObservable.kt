/*
 * Delegate for a DalComparison property that, once assignment completes, hands each new value to
 * the model's dalComparisonListeners.
 */
package com.google.urlassistant.ui.models.digitalassetlink

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class DalComparisonObservable(initialValue: DalComparison, private val model: DigitalAssetLinkWindowModel) : ObservableProperty<DalComparison>(initialValue) {
  override fun afterChange(property: KProperty<*>, oldValue: DalComparison, newValue: DalComparison) {
    // Inequality is decided by DalComparison's equals.
    model.dalComparisonListeners.forEach { l ->
      if (oldValue != newValue) l.onChange(newValue)
    }
  }
}
