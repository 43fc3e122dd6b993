/*
 * Reads the android-namespaced autoVerify attribute of one XML tag on each call and converts its
 * text into a nullable Boolean.
 */
package com.google.urlassistant.datalayer.feature.listlinks

import com.android.SdkConstants
import com.intellij.psi.xml.XmlTag
import org.jetbrains.kotlin.cli.common.toBooleanLenient

internal class AutoVerifyAttributeProvider(
  private val xmlTag: XmlTag
): () -> Boolean? {
  override fun invoke(): Boolean? =
  xmlTag.getAttributeValue("autoVerify", SdkConstants.ANDROID_URI).toBooleanLenient()
}
