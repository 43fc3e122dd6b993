// Stand-in for the Android debug bridge library: the connected devices. Setting `stubs.device`: the serial
// numbers of the connected devices, comma-separated (default `emulator-5554`; `none` = no device);
// `stubs.device.api`: their API level (default 34). Every shell command run on a device is recorded in
// [shellCommands].
package com.android.ddmlib

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object AndroidDebugBridge {
  const val DEVICE_PROPERTY = "stubs.device"
  const val API_LEVEL_PROPERTY = "stubs.device.api"

  data class ShellCommand(val serial: String, val command: String)

  private val commands = CopyOnWriteArrayList<ShellCommand>()
  private val known = ConcurrentHashMap<Pair<String, Int>, IDevice>()

  /** The connected devices, per the settings. */
  @JvmStatic
  val devices: List<IDevice>
    get() {
      val serials = System.getProperty(DEVICE_PROPERTY, "emulator-5554").split(',').map { it.trim() }
        .filter { it.isNotEmpty() && it != "none" }
      val apiLevel = System.getProperty(API_LEVEL_PROPERTY)?.toIntOrNull() ?: 34
      return serials.map { serial -> known.getOrPut(serial to apiLevel) { StandInDevice(serial, apiLevel) } }
    }

  /** The first connected device, or null when none is connected. */
  @JvmStatic
  fun getConnectedDevice(): IDevice? = devices.firstOrNull()

  /** Shell commands run on the devices, oldest first. */
  @JvmStatic
  val shellCommands: List<ShellCommand>
    get() = commands.toList()

  @JvmStatic
  fun clearShellCommands() = commands.clear()

  internal fun record(command: ShellCommand) {
    commands += command
  }
}
