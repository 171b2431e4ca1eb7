/*
 * Detects watch devices, caching each answer in a static Boolean that stays null until first
 * asked, so the package manager is queried only on first use.
 */
package app.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public final class DeviceFeatures {
  public static Boolean watchCache;
  public static Boolean cnGoogleCache;
  public static Boolean legacyGoogleFlag;

  @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
  public static boolean isWatch(Context context) {
    if (watchCache == null) {
      watchCache =
          (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
              && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WATCH);
    }
    return watchCache;
  }

  @TargetApi(Build.VERSION_CODES.O)
  public static boolean isStandaloneWatch(Context context) {
    if (isWatch(context)) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        if (cnGoogleCache == null) {
          cnGoogleCache =
              (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                  && context.getPackageManager().hasSystemFeature("cn.google");
        }
        // A watch counts as standalone below API 24 (N), or from 24 up to, but not including, Oreo
        // when the "cn.google" feature is present.
        if (!cnGoogleCache || BuildVersion.isOreoOrLater()) {
          return false;
        }
      }
      return true;
    }
    return false;
  }

}
