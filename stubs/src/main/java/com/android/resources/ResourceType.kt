// Stand-in for the Android resource library: kinds of resources (those the stand-in reads from res/values).
package com.android.resources

enum class ResourceType { STRING }
