// Stand-in for the host IDE's API: a text side of a diff.
package com.intellij.diff.contents

class DocumentContent(val text: String)
