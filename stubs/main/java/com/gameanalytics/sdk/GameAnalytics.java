// Stand-in for the GameAnalytics SDK (served by no registry here): each event is written to the
// Android log, tag "GameAnalytics", as its kind followed by every value it was given.
package com.gameanalytics.sdk;

import android.util.Log;

import java.util.Arrays;

public class GameAnalytics {

    private static void log(String kind, Object... values) {
        Log.i("GameAnalytics", kind + " " + Arrays.toString(values));
    }

    public static void addBusinessEventWithCurrency(String currency, int amount, String itemType, String itemId,
            String cartType, String receipt, String store, String signature) {
        log("business", currency, amount, itemType, itemId, cartType, receipt, store, signature);
    }

    public static void addBusinessEventWithCurrency(String currency, int amount, String itemType, String itemId,
            String cartType) {
        log("business", currency, amount, itemType, itemId, cartType);
    }

    public static void addResourceEventWithFlowType(GAResourceFlowType flowType, String currency, float amount,
            String itemType, String itemId) {
        log("resource", flowType, currency, amount, itemType, itemId);
    }

    public static void addProgressionEventWithProgressionStatus(GAProgressionStatus progressionStatus,
            String progression01, String progression02, String progression03) {
        log("progression", progressionStatus, progression01, progression02, progression03);
    }

    public static void addErrorEventWithSeverity(GAErrorSeverity severity, String message) {
        log("error", severity, message);
    }
}
