// Stand-in for the host IDE's API: a message-bus topic, naming the listener interface its subscribers implement.
package com.intellij.util.messages

class Topic<L>(val listenerClass: Class<L>)
