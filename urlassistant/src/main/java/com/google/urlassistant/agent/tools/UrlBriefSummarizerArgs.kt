package com.google.urlassistant.agent.tools

import kotlinx.serialization.Serializable

/** Arguments of the `url_brief_summarizer` tool. */
@Serializable
data class UrlBriefSummarizerArgs(val url: String)
