// Stand-in for the Android debug bridge library: the connected device. Settings: `stubs.device`, the serial
// number of the connected device (default `emulator-5554`; `none` = no device); `stubs.device.api`, its API
// level (default 34). Every shell command run on a device is recorded in [shellCommands].
package com.android.ddmlib

import java.util.concurrent.CopyOnWriteArrayList

object AndroidDebugBridge {
  /** Shell commands run on the devices, oldest first. */
  @JvmStatic
  val shellCommands = CopyOnWriteArrayList<String>()

  /** The connected device, or null when none is connected. */
  @JvmStatic
  fun getConnectedDevice(): IDevice? = System.getProperty("stubs.device", "emulator-5554").takeIf { it != "none" }
    ?.let { StandInDevice(it, System.getProperty("stubs.device.api")?.toIntOrNull() ?: 34) }
}
