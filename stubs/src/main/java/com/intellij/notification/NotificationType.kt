// Stand-in for the host IDE's API: the kind of a notification.
package com.intellij.notification

enum class NotificationType { INFORMATION }
