// Stand-in for the host IDE's API: creates each service of the application or a project once, on first
// request, from a no-arg, `(Project)` or `(Project, CoroutineScope)` constructor. Disposable services are
// disposed with their owner; the scope handed to a service ends with the owner.
package com.intellij.openapi.components

import com.android.tools.idea.concurrency.createCoroutineScope
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.CoroutineScope
import java.lang.reflect.InvocationTargetException

class ServiceContainer<O>(private val owner: O) where O : ComponentManager, O : Disposable {
  private val services = HashMap<Class<*>, Any>()

  fun <T> getService(serviceClass: Class<T>): T = synchronized(services) {
    services[serviceClass]?.let { return serviceClass.cast(it) }
    check(!owner.isDisposed) { "Already disposed: $owner" }
    val constructor = serviceClass.declaredConstructors
      .first { c -> c.parameterTypes.all { it == Project::class.java || it == CoroutineScope::class.java } }
    constructor.isAccessible = true
    val args = constructor.parameterTypes.map { if (it == Project::class.java) owner else owner.createCoroutineScope() }
    val instance = try {
      constructor.newInstance(*args.toTypedArray())
    } catch (e: InvocationTargetException) {
      throw e.targetException
    }
    services[serviceClass] = instance
    if (instance is Disposable) Disposer.register(owner, instance)
    serviceClass.cast(instance)
  }
}
