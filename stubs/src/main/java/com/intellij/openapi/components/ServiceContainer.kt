// Stand-in for the host IDE's API: creates each service of a container once, on first request, from a
// `(Project)`, `(Project, CoroutineScope)`, `(CoroutineScope)` or no-arg constructor. Services that are
// Disposable are disposed with their container; the scope handed to a service ends with the container.
package com.intellij.openapi.components

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.android.tools.idea.concurrency.createCoroutineScope
import kotlinx.coroutines.CoroutineScope
import java.lang.reflect.InvocationTargetException

class ServiceContainer(private val owner: ComponentManager, private val ownerDisposable: Disposable) {
  private val lock = Any()
  private val services = HashMap<Class<*>, Any>()
  private val implementations = HashMap<Class<*>, Class<*>>()

  /** Lets an interface or abstract service class be served by [implementation] (e.g. from plugin.xml). */
  fun registerImplementation(serviceClass: Class<*>, implementation: Class<*>) {
    synchronized(lock) { implementations[serviceClass] = implementation }
  }

  /** Registers a ready-made instance (tests and the launcher may replace a service this way). */
  fun <T : Any> registerInstance(serviceClass: Class<T>, instance: T) {
    synchronized(lock) { services[serviceClass] = instance }
  }

  fun <T> getService(serviceClass: Class<T>): T {
    synchronized(lock) {
      services[serviceClass]?.let { return serviceClass.cast(it) }
      if (owner.isDisposed) throw IllegalStateException("Already disposed: $owner")
      val implementation = implementations[serviceClass] ?: serviceClass
      val instance = try {
        create(implementation)
      } catch (e: InvocationTargetException) {
        throw e.targetException
      }
      services[serviceClass] = instance
      if (instance is Disposable) Disposer.register(ownerDisposable, instance)
      return serviceClass.cast(instance)
    }
  }

  private fun create(implementation: Class<*>): Any {
    val constructors = implementation.declaredConstructors
    fun scope(): CoroutineScope = ownerDisposable.createCoroutineScope()
    for (constructor in constructors) {
      val types = constructor.parameterTypes
      val args: Array<Any>? = when {
        types.size == 1 && Project::class.java.isAssignableFrom(types[0]) && owner is Project -> arrayOf(owner)
        types.size == 2 && Project::class.java.isAssignableFrom(types[0]) && owner is Project &&
          types[1] == CoroutineScope::class.java -> arrayOf(owner, scope())
        types.size == 1 && types[0] == CoroutineScope::class.java -> arrayOf(scope())
        else -> null
      }
      if (args != null) {
        constructor.isAccessible = true
        return constructor.newInstance(*args)
      }
    }
    implementation.declaredFields.firstOrNull { it.name == "INSTANCE" && it.type == implementation }?.let {
      return it.get(null)
    }
    val noArg = constructors.firstOrNull { it.parameterCount == 0 }
      ?: throw IllegalArgumentException("No usable constructor for service $implementation")
    noArg.isAccessible = true
    return noArg.newInstance()
  }
}
