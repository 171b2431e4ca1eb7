package billinginternal;

import android.os.Bundle;
import android.util.Log;

import com.android.billingclient.api.BillingClient;

/**
 * Log lines of the billing client, and the response code and debug message read out of a bundle
 * that the billing service answered with ("RESPONSE_CODE", "DEBUG_MESSAGE").
 */
public final class BillingLogger {

    private BillingLogger() {
    }

    public static void logVerbose(String tag, String message) {
        Log.v(tag, message);
    }

    public static void logWarning(String tag, String message) {
        Log.w(tag, message);
    }

    /** The bundle's response code: OK when it holds none, ERROR for a missing bundle or a code that is no int. */
    public static int getResponseCode(Bundle bundle, String tag) {
        if (bundle == null) {
            logWarning(tag, "No bundle received.");
            return BillingClient.BillingResponseCode.ERROR;
        }
        Object code = bundle.get("RESPONSE_CODE");
        if (code == null) {
            logVerbose(tag, "No response code in the bundle, taken as OK.");
            return BillingClient.BillingResponseCode.OK;
        }
        if (code instanceof Integer) {
            return (Integer) code;
        }
        logWarning(tag, "Response code of unexpected type: " + code.getClass().getName());
        return BillingClient.BillingResponseCode.ERROR;
    }

    /** The bundle's debug message, or "" when it holds none. */
    public static String getDebugMessage(Bundle bundle, String tag) {
        if (bundle == null) {
            return "";
        }
        Object message = bundle.get("DEBUG_MESSAGE");
        if (message == null) {
            return "";
        }
        if (message instanceof String) {
            return (String) message;
        }
        logWarning(tag, "Debug message of unexpected type: " + message.getClass().getName());
        return "";
    }
}
