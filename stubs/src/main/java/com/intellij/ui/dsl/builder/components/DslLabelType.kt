// Stand-in for the host IDE's API: the kind of text a DSL label shows.
package com.intellij.ui.dsl.builder.components

enum class DslLabelType { LABEL }
