/*
 * Binds one checkbox to the project's stored consent flag: the page shows the saved value when
 * built, reports a change while the checkbox differs from it, writes it on apply and restores it
 * on reset. Until createComponent runs, the current state falls back to the saved one.
 */
package com.google.urlassistant.datalayer.db

import com.google.urlassistant.util.UrlAssistantBundle
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.selected
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.components.JBCheckBox
import javax.swing.JPanel

/**
 * Settings page for the App Links Assistant consent to use the Digital Asset Links APIs.
 */
class AppLinksAssistantSettingsConfigurable(private val project: Project) : Configurable {

  /**
   * Stays null until createComponent builds the panel.
   */
  private var isConsentedCheckBox: Cell<JBCheckBox>? = null

  private val dalApisConsentStore: DalApisConsentStore
    get() = DalApisConsentStore.getInstance(project)

  private val savedSettingConsentState: Boolean
    get() = dalApisConsentStore.isConsented

  /**
   * With no checkbox yet, this equals the saved state, so isModified returns false.
   */
  private val currentSettingConsentState: Boolean
    get() = isConsentedCheckBox?.component?.isSelected ?: savedSettingConsentState

  override fun createComponent(): DialogPanel {
    return panel {
      row {
        text(UrlAssistantBundle.message("dal.api.consent.description"))
      }
      row {
        // The transparent spacer in a resizable row takes up extra height between the description
        // and the checkbox.
        val spacer = JPanel()
        spacer.isOpaque = false
        cell(spacer)
      }.resizableRow()
      row {
        isConsentedCheckBox = checkBox("").selected(savedSettingConsentState)
        text(UrlAssistantBundle.message("dal.api.consent.settings.checkbox.label", project.name))
      }
    }
  }

  override fun isModified(): Boolean {
    return currentSettingConsentState != savedSettingConsentState
  }

  override fun apply() {
    dalApisConsentStore.isConsented = currentSettingConsentState
  }

  override fun reset() {
    super.reset()
    // Does nothing if the panel was never created.
    isConsentedCheckBox?.selected(savedSettingConsentState)
  }

  override fun getDisplayName(): String {
    return UrlAssistantBundle.message("app.links.assistant.settings.displayname")
  }

}
