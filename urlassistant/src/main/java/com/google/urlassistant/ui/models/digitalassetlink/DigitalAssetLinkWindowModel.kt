/*
 * Holds one listener list per observable property of the asset-links window. Each
 * CopyOnWriteArrayList lets listeners be added or removed while another thread iterates it to
 * notify them.
 */
package com.google.urlassistant.ui.models.digitalassetlink

import java.util.concurrent.CopyOnWriteArrayList

/** Listeners of the asset-links window; its observable properties notify them. */
class DigitalAssetLinkWindowModel {
  val addAssetStatementsStatusListeners = CopyOnWriteArrayList<ValueListener<CheckStatus>>()
  val addAutoVerifyStatusListeners = CopyOnWriteArrayList<ValueListener<CheckStatus>>()
  val linkAssetStatementsStatusListeners = CopyOnWriteArrayList<ValueListener<CheckStatus>>()
  val assetLinkCheckFailureListeners = CopyOnWriteArrayList<ValueListener<List<String>>>()
  val dalComparisonListeners = CopyOnWriteArrayList<ValueListener<DalComparison>>()
  val fingerprintSelectionModelListeners = CopyOnWriteArrayList<ValueListener<List<FingerprintSelectionModel>>>()
}
