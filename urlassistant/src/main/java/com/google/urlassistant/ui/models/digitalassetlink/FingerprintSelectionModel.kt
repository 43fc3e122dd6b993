package com.google.urlassistant.ui.models.digitalassetlink

import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.DefaultComboBoxModel

/** Listeners of one signing-key selection; its observable properties notify them. */
class FingerprintSelectionModel {
  val errorMessageListeners = CopyOnWriteArrayList<ValueListener<String>>()
  val keystoreAliasesListeners = CopyOnWriteArrayList<ValueListener<DefaultComboBoxModel<String>>>()
  val showKeystorePasswordBoxListeners = CopyOnWriteArrayList<ValueListener<Boolean>>()
}
