/*
 * Delegate for a list of strings that, after each assignment, forwards the changed list to the
 * model's assetLinkCheckFailureListeners.
 */
package com.google.urlassistant.ui.models.digitalassetlink

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class AssetLinkCheckFailureObservable(
  initialValue: List<String>,
  private val model: DigitalAssetLinkWindowModel,
) : ObservableProperty<List<String>>(initialValue) {
  override fun afterChange(property: KProperty<*>, oldValue: List<String>, newValue: List<String>) {
    // Lists compare by contents, so an equal new list notifies nobody.
    model.assetLinkCheckFailureListeners.forEach { l ->
      if (oldValue != newValue) l.onChange(newValue)
    }
  }
}
