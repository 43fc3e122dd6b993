// Stand-in for the host IDE's API: Kotlin read/write action helpers. They run the block at once and return its value.
package com.intellij.openapi.application

fun <T> runReadAction(runnable: () -> T): T = runnable()

fun <T> runWriteAction(runnable: () -> T): T = runnable()

suspend fun <T> readAction(action: () -> T): T = action()
