package com.google.urlassistant

import com.google.urlassistant.datalayer.DataLayerAccessor
import com.google.urlassistant.datalayer.feature.listlinks.ListLinksRequest
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SampleProjectSmokeTest {
  @Test
  fun listsTheSampleLinks() = SampleProject().use { sample ->
    val links = runBlocking { DataLayerAccessor.getInstance(sample.project).listLinks(ListLinksRequest(), sample.project) }.links
    assertEquals(3, links.size)
  }
}
