package com.google.urlassistant.datalayer.db

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.util.containers.DisposableWrapperList

/**
 * The user's consent, per project, to send the project's web domains and application ids to the
 * outside Digital Asset Links service. Nothing is sent before consent is given (default: none). The
 * consent is saved with the project's properties, so it lasts across starts.
 */
@Service(Service.Level.PROJECT)
class DalApisConsentStore(private val project: Project) {
  private val listeners = DisposableWrapperList<(Boolean) -> Unit>()

  @Volatile private var apiDeprecated = false

  /** Listeners hear every change, with the new value. */
  @Volatile
  var isConsented: Boolean = PropertiesComponent.getInstance(project).getBoolean(CONSENT_KEY)
    set(value) {
      if (field == value) return
      field = value
      PropertiesComponent.getInstance(project).setValue(CONSENT_KEY, value.toString())
      listeners.forEach { it(value) }
    }

  /** Results may be fetched: consent is given and the service has not retired its API. */
  val canGetResults: Boolean
    get() = isConsented && !isApiDeprecated()

  /** True once the service has answered that its API is deprecated. */
  fun isApiDeprecated(): Boolean = apiDeprecated

  internal fun markApiDeprecated() {
    apiDeprecated = true
  }

  /** [listener] gets the new consent value on each change, until [parentDisposable] is disposed. */
  fun addListener(parentDisposable: Disposable, listener: (Boolean) -> Unit) {
    listeners.add(listener, parentDisposable)
  }

  companion object {
    private const val CONSENT_KEY = "urlassistant.dal.apis.consent"

    @JvmStatic
    fun getInstance(project: Project): DalApisConsentStore = project.getService(DalApisConsentStore::class.java)
  }
}
