// Stand-in for the host IDE's API: one side of a diff.
package com.intellij.diff.contents

interface DiffContent
