/*
 * Reports whether the device runs Android 8.0 (API 26, Oreo) or later.
 */
package app.util;

import android.os.Build;

public final class BuildVersion {
  public static boolean isOreoOrLater() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
  }

}
