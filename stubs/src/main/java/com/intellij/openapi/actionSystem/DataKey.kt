// Stand-in for the host IDE's API: a typed key into a DataContext.
package com.intellij.openapi.actionSystem

class DataKey<T>(val name: String)
