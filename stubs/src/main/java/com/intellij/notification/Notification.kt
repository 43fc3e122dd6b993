// Stand-in for the host IDE's API: a notification balloon's content.
package com.intellij.notification

class Notification(val groupId: String, val content: String, val type: NotificationType)
