// Stand-in for the host IDE's API: the message bus behind Application.messageBus and Project.messageBus.
// Publishing on a bus reaches its own subscribers and, for TO_CHILDREN topics, those of its child buses.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class MessageBusImpl(private val parent: MessageBusImpl?, private val name: String) : MessageBus, Disposable {
  private val connections = CopyOnWriteArrayList<ConnectionImpl>()
  private val childBuses = CopyOnWriteArrayList<MessageBusImpl>()
  @Volatile private var disposed = false

  init {
    parent?.childBuses?.add(this)
  }

  override fun connect(): MessageBusConnection = ConnectionImpl().also { connections.add(it) }

  override fun connect(parentDisposable: Disposable): MessageBusConnection =
    ConnectionImpl().also {
      connections.add(it)
      Disposer.register(parentDisposable, it)
    }

  @Suppress("UNCHECKED_CAST")
  override fun <L : Any?> syncPublisher(topic: Topic<L>): L {
    val listenerClass = (topic as Topic<*>).listenerClass
    return Proxy.newProxyInstance(listenerClass.classLoader, arrayOf(listenerClass)) { proxy, method, args ->
      when {
        method.declaringClass == Any::class.java -> when (method.name) {
          "equals" -> proxy === args?.get(0)
          "hashCode" -> System.identityHashCode(proxy)
          else -> "Publisher($topic)"
        }
        else -> {
          for (handler in handlers(topic)) {
            try {
              method.trySetAccessible()
              method.invoke(handler, *(args ?: emptyArray()))
            } catch (e: InvocationTargetException) {
              throw e.targetException
            }
          }
          null
        }
      }
    } as L
  }

  private fun handlers(topic: Topic<*>): List<Any> {
    val result = ArrayList<Any>()
    for (connection in connections) result.addAll(connection.handlersOf(topic))
    if (topic.broadcastDirection == Topic.BroadcastDirection.TO_CHILDREN) {
      for (child in childBuses) result.addAll(child.handlers(topic))
    }
    return result
  }

  override fun isDisposed() = disposed

  override fun dispose() {
    disposed = true
    connections.toList().forEach { Disposer.dispose(it) }
    connections.clear()
    parent?.childBuses?.remove(this)
  }

  override fun toString() = "MessageBus($name)"

  private inner class ConnectionImpl : MessageBusConnection {
    private val subscriptions = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

    override fun <L : Any?> subscribe(topic: Topic<L>, handler: L) {
      if (!disposed) subscriptions.add(topic to (handler as Any))
    }

    fun handlersOf(topic: Topic<*>): List<Any> = subscriptions.filter { it.first === topic }.map { it.second }

    override fun disconnect() = Disposer.dispose(this)

    override fun dispose() {
      subscriptions.clear()
      connections.remove(this)
    }
  }
}
