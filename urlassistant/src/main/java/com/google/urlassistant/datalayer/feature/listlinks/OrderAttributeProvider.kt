/*
 * Returns the raw android:order attribute text of an XML tag, or null when the tag lacks it.
 */
package com.google.urlassistant.datalayer.feature.listlinks

import com.android.SdkConstants
import com.intellij.psi.xml.XmlTag

internal class OrderAttributeProvider (private val xmlTag: XmlTag): () -> String? {
  override fun invoke(): String? =
      xmlTag.getAttributeValue("order", SdkConstants.ANDROID_URI)
}
