package com.google.urlassistant.util

import com.android.SdkConstants
import com.intellij.psi.xml.XmlTag

object ManifestUtils {
  private const val ACTION_VIEW = "android.intent.action.VIEW"
  private const val CATEGORY_DEFAULT = "android.intent.category.DEFAULT"
  private const val CATEGORY_BROWSABLE = "android.intent.category.BROWSABLE"

  /** Every tag named [name] below [tag], at any depth, in document order. */
  fun searchXmlTagsByName(tag: XmlTag, name: String): List<XmlTag> =
    tag.subTags.flatMap { subTag ->
      (if (subTag.name == name) listOf(subTag) else emptyList()) + searchXmlTagsByName(subTag, name)
    }

  /**
   * Whether the intent filter can be opened from a link: it has the VIEW action, the DEFAULT and
   * BROWSABLE categories and a data tag with a scheme.
   */
  fun isValidDeepLink(intentFilter: XmlTag): Boolean {
    fun names(tagName: String): List<String?> =
      searchXmlTagsByName(intentFilter, tagName).map { it.getAttributeValue("name", SdkConstants.ANDROID_URI) }
    val categories = names("category")
    return ACTION_VIEW in names("action") &&
      CATEGORY_DEFAULT in categories &&
      CATEGORY_BROWSABLE in categories &&
      searchXmlTagsByName(intentFilter, "data").any {
        !it.getAttributeValue("scheme", SdkConstants.ANDROID_URI).isNullOrBlank()
      }
  }
}
