package app.util;

import android.content.Context;
import android.util.Log;

public final class CrashUtils {

  private static final String TAG = "CrashUtils";

  /**
   * Only logs an error when no context is given; always returns false.
   */
  public static boolean addExceptionToDropBox(Context pContext, Throwable e) {
    boolean exceptionAdded = false;
    try {
      if( pContext == null ) {
        throw new NullPointerException("null reference");
      }
    } catch (Exception t) {
      Log.e(TAG, "Error adding exception to DropBox!", t);
    }
    return exceptionAdded;
  }
}
