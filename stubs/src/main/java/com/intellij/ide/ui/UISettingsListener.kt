// Stand-in for the host IDE's API: told when the UI settings (here: the look and feel) change.
package com.intellij.ide.ui

import com.intellij.openapi.application.ApplicationManager
import com.intellij.util.messages.Topic
import javax.swing.UIManager

fun interface UISettingsListener {
  fun uiSettingsChanged()

  companion object {
    /** Application-bus topic; published when the look and feel changes. */
    @JvmField
    val TOPIC: Topic<UISettingsListener> = Topic(UISettingsListener::class.java)

    init {
      UIManager.addPropertyChangeListener { event ->
        if (event.propertyName == "lookAndFeel") {
          ApplicationManager.getApplication().messageBus.syncPublisher(TOPIC).uiSettingsChanged()
        }
      }
    }
  }
}
