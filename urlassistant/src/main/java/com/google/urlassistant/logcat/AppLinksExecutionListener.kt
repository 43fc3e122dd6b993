package com.google.urlassistant.logcat

import com.android.ddmlib.IDevice
import com.android.tools.idea.logcat.service.LogcatService
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.takeWhile

/** Reads the device's logcat and hands each line to the listener for as long as it asks for more. */
internal suspend fun readAppLinksLogcat(
  logcatService: LogcatService,
  device: IDevice,
  listener: AppLinksLogLineListener,
) {
  // takeWhile ends the flow, and with it the logcat read, as soon as onLogLine returns false for a
  // line.
  logcatService
    .readLogcat(
      device.serialNumber,
      device.version.androidApiLevel,
      logcatDuration,
      true,
    )
    .takeWhile { listener.onLogLine(it) }
    .collect()
}
