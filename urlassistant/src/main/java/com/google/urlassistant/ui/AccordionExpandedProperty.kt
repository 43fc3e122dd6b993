/*
 * A Boolean delegate that, after every assignment, passes the new value to the accordion's
 * handleExpand, even when the value is unchanged.
 */
package com.google.urlassistant.ui

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class AccordionExpandedProperty(initialValue: Boolean,
                                private val accordion: Accordion) : ObservableProperty<Boolean>(initialValue) {
  override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
    accordion.handleExpand(newValue)
  }
}
