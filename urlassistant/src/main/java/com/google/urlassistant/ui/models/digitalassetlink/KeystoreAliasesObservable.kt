/*
 * Delegate for a FingerprintSelectionModel's DefaultComboBoxModel of strings; each assignment of a
 * different combo box model is passed to its keystoreAliasesListeners.
 */
package com.google.urlassistant.ui.models.digitalassetlink

import javax.swing.DefaultComboBoxModel
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class KeystoreAliasesObservable(
  initialValue: DefaultComboBoxModel<String>,
  private val model: FingerprintSelectionModel,
) : ObservableProperty<DefaultComboBoxModel<String>>(initialValue) {
  override fun afterChange(property: KProperty<*>, oldValue: DefaultComboBoxModel<String>, newValue: DefaultComboBoxModel<String>) {
    // Only replacing the whole model reaches this check; edits made inside the same model instance
    // never pass through here.
    if (oldValue == newValue) {
      return
    }
    model.keystoreAliasesListeners.forEach { l -> l.onChange(newValue) }
  }
}
