// Stand-in for the host IDE's API: Kotlin access to services.
package com.intellij.openapi.components

inline fun <reified T : Any> ComponentManager.service(): T = getService(T::class.java)
