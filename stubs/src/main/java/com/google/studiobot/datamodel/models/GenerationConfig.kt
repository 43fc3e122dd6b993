// Stand-in for the IDE's agent SDK: settings of a model generation (the AI assistant's GenerationConfig).
package com.google.studiobot.datamodel.models

typealias GenerationConfig = com.android.tools.idea.studiobot.GenerationConfig
