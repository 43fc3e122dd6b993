// Stand-in for the host IDE's API: a message-bus topic, naming the listener interface its subscribers implement.
package com.intellij.util.messages

class Topic<L> @JvmOverloads constructor(
  val displayName: String,
  val listenerClass: Class<L>,
  val broadcastDirection: BroadcastDirection = BroadcastDirection.TO_CHILDREN,
) {
  enum class BroadcastDirection { TO_CHILDREN, NONE, TO_PARENT, TO_DIRECT_CHILDREN }

  override fun toString() = "Topic($displayName)"

  companion object {
    @JvmStatic
    fun <L> create(displayName: String, listenerClass: Class<L>): Topic<L> = Topic(displayName, listenerClass)
  }
}
