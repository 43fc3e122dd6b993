package com.google.urlassistant.ui

/** An entry of a filter list, shown as its [currentValue]. */
interface FilterOption {
  val currentValue: FilterValue
}

/** The text shown for a [FilterOption]. */
data class FilterValue(val string: String)
