// Stand-in for the IDE's Android support: constants of Android projects.
package com.android;

public final class SdkConstants {
  private SdkConstants() {}

  public static final String ANDROID_URI = "http://schemas.android.com/apk/res/android";
}
