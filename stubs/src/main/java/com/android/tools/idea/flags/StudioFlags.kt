// Stand-in for the IDE's feature flags. Each flag reads the system property `stubs.flag.<NAME>` on every
// call, else its default.
package com.android.tools.idea.flags

class BooleanFlag(val id: String, private val defaultValue: Boolean) {
  fun get(): Boolean = System.getProperty("stubs.flag.$id")?.toBoolean() ?: defaultValue
}

object StudioFlags {
  @JvmField
  val GEMINI_ADD_LOGIC_FOR_A_NEW_LINK = BooleanFlag("GEMINI_ADD_LOGIC_FOR_A_NEW_LINK", true)

  @JvmField
  val JSON_GENERATION = BooleanFlag("JSON_GENERATION", true)

  @JvmField
  val APP_LINKS_ASSISTANT_USE_AGENT_SDK_V2 = BooleanFlag("APP_LINKS_ASSISTANT_USE_AGENT_SDK_V2", false)

  @JvmField
  val APP_LINKS_ASSISTANT_INTEGRATE_MANIFEST_UPDATE_IN_AGENT =
    BooleanFlag("APP_LINKS_ASSISTANT_INTEGRATE_MANIFEST_UPDATE_IN_AGENT", false)
}
