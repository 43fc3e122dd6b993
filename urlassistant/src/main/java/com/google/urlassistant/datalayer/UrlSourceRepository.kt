/*
 * Keeps the URL lists for each source type and hands back the list for a chosen source. CSV URLs
 * are replaced only when a parse succeeds. Manual URLs are kept in a set, so duplicates collapse.
 * Search URLs are fetched again from DataLayerAccessor on every request.
 */
package com.google.urlassistant.datalayer

import com.google.urlassistant.proto.ListUrlsRequest
import com.google.urlassistant.ui.UrlSourceType
import com.google.urlassistant.util.CsvParseResult
import com.google.urlassistant.util.CsvUrlParser
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

@Service(Service.Level.PROJECT)
class UrlSourceRepository(private val project: Project) {

  private val _manualUrls = MutableStateFlow<Set<String>>(emptySet())

  /**
   * Volatile so readers on other threads see the list written on the IO dispatcher.
   */
  @Volatile private var _csvUrls: List<String> = emptyList()

  suspend fun loadCsv(file: VirtualFile): CsvParseResult {
    return withContext(Dispatchers.IO) {
      // The parser reads the virtual file, so it runs inside a read action.
      val result = runReadAction { CsvUrlParser.parseUrlsFromCsv(file) }
      // On a failed parse, the previous CSV list stays in place.
      if (result is CsvParseResult.Success) {
        _csvUrls = result.urls
      }
      result
    }
  }

  fun addManualUrls(urls: List<String>) {
    // Set union drops repeats: {a} plus [a, b] gives {a, b}.
    _manualUrls.update { it + urls }
  }

  fun removeManualUrl(url: String) {
    _manualUrls.update { it - url }
  }

  suspend fun getUrlsForSource(
    source: UrlSourceType,
    parentDisposable: Disposable,
    progressIndicator: ProgressIndicator? = null,
  ): List<String> {
    return withContext(Dispatchers.IO) {
      when (source) {
        // Empty until a CSV has loaded successfully.
        UrlSourceType.CSV -> _csvUrls
        UrlSourceType.MANUAL -> _manualUrls.value.toList()
        UrlSourceType.WEB_URLS_FROM_SEARCH -> {
          DataLayerAccessor.getInstance(project)
            .listUrls(ListUrlsRequest.getDefaultInstance(), parentDisposable, progressIndicator)
            .urlsList
        }
      }
    }
  }
}
