package com.google.urlassistant.ui.models.digitalassetlink

/** Called when the domain rows of a [FixAllWebIssuesModel] change. */
fun interface FixAllWebIssuesListener {
  fun onChange()
}

/** Called when the comparison of a [SingleDomainJsonGenerationModel] changes. */
fun interface DalComparisonResultListener {
  fun onChange()
}

/** Called with the new value of an observed property. */
fun interface ValueListener<T> {
  fun onChange(value: T)
}
