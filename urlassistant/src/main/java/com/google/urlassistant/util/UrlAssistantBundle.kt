package com.google.urlassistant.util

import java.text.MessageFormat
import java.util.ResourceBundle
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.PropertyKey

@NonNls
private const val BUNDLE = "messages.UrlAssistantBundle"

/** The plug-in's user-visible texts, read from `messages/UrlAssistantBundle.properties`. */
object UrlAssistantBundle {
  private val bundle: ResourceBundle by lazy { ResourceBundle.getBundle(BUNDLE) }

  /** The text for [key]; with [params], `{n}` placeholders are filled in by MessageFormat. */
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String {
    val text = bundle.getString(key)
    return if (params.isEmpty()) text else MessageFormat.format(text, *params)
  }
}
