// Stand-in for the IDE's AI assistant: the `read_logcat` tool (see StandInTool).
package com.android.studio.ml.device

import com.google.aiplugin.agents.StandInTool

class LogcatTool : StandInTool("read_logcat")
