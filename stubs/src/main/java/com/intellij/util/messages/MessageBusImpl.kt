// Stand-in for the host IDE's API: the message bus behind Application.messageBus and Project.messageBus.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class MessageBusImpl : MessageBus {
  private val connections = CopyOnWriteArrayList<ConnectionImpl>()

  override fun connect(parentDisposable: Disposable): MessageBusConnection =
    ConnectionImpl().also {
      connections.add(it)
      Disposer.register(parentDisposable, it)
    }

  override fun <L : Any?> syncPublisher(topic: Topic<L>): L =
    topic.listenerClass.cast(Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, method, args ->
      if (method.declaringClass == Any::class.java) return@newProxyInstance method.invoke(topic, *args.orEmpty())
      // Handlers come only from this bus's own connections. In IntelliJ, a topic published on the
      // application bus also reaches the project buses by default.
      for (handler in connections.flatMap { it.handlersOf(topic) }) {
        try {
          method.invoke(handler, *args.orEmpty())
        } catch (e: InvocationTargetException) {
          throw e.targetException
        }
      }
      null
    })

  private inner class ConnectionImpl : MessageBusConnection {
    private val subscriptions = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

    override fun <L : Any?> subscribe(topic: Topic<L>, handler: L) {
      subscriptions.add(topic to (handler as Any))
    }

    fun handlersOf(topic: Topic<*>): List<Any> = subscriptions.filter { it.first === topic }.map { it.second }

    override fun dispose() {
      connections.remove(this)
    }
  }
}
