// Stand-in for the IDE's AI assistant: the `gradle_build` tool (see StandInTool).
package com.android.studio.ml.gradle.buildsystem

import com.google.aiplugin.agents.StandInTool

class GradleBuildTool : StandInTool("gradle_build")
