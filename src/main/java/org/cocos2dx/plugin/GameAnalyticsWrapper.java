/*
 * Forwards game events to the GameAnalytics SDK through static calls, and also sends purchases to
 * AppsFlyer and to the activity's Facebook purchase logging. Call init first: both purchase
 * methods use the stored activity. Purchases are reported nowhere while the native test-store
 * check returns true. Resource, progression and error events go to GameAnalytics only.
 */
package org.cocos2dx.plugin;

import android.util.Base64;

import com.appsflyer.AppsFlyerLib;
import com.gameanalytics.sdk.GAErrorSeverity;
import com.gameanalytics.sdk.GAProgressionStatus;
import com.gameanalytics.sdk.GAResourceFlowType;
import com.gameanalytics.sdk.GameAnalytics;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.cpp.AppActivity;

public class GameAnalyticsWrapper {
    /**
     * Stays null until init runs, so a purchase reported before then fails with a
     * NullPointerException when it reaches AppsFlyer or the Facebook call.
     */
    private static AppActivity activity;

    public static void init(AppActivity _activity) {
        activity = _activity;
    }

    public static void addBusinessEventWithCurrency(String currency, int amount, String itemType, String itemId,
            String cartType, String receipt_b64, String signature) {

        String receipt = "";

        try {
            // The decoded bytes are turned into text with the platform's default charset.
            receipt = new String(Base64.decode(receipt_b64, Base64.DEFAULT));
        } catch (Exception e) {
            // an undecodable receipt is sent as an empty string
        }

        // A test-store purchase is dropped before any SDK call, GameAnalytics included.
        if (!AppActivity.nativeTestStore()) {
            // The decoded receipt and its signature go with the fixed store name "google_play".
            GameAnalytics.addBusinessEventWithCurrency(currency, amount, itemType, itemId, cartType, receipt,
                    "google_play", signature);

            Map<String, Object> eventValue = new HashMap<String, Object>();
            // The amount is taken as minor units, and dividing by a double avoids integer
            // truncation: 199 becomes 1.99, not 1.
            eventValue.put("af_revenue", amount / 100d);
            eventValue.put("af_content_type", itemType);
            eventValue.put("af_content_id", itemId);
            eventValue.put("af_currency", currency);
            AppsFlyerLib.getInstance().trackEvent(activity, "af_purchase", eventValue);

            activity.logFacebookPurchase(currency, amount / 100d);
        }
    }

    public static void addBusinessEventWithCurrency(String currency, int amount, String itemType, String itemId,
            String cartType) {

        // This overload has no receipt or signature, but the same test-store rule applies.
        if (!AppActivity.nativeTestStore()) {

            GameAnalytics.addBusinessEventWithCurrency(currency, amount, itemType, itemId, cartType);

            // The AppsFlyer and Facebook reports match the receipt overload exactly.
            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put("af_revenue", amount / 100d);
            eventValue.put("af_content_type", itemType);
            eventValue.put("af_content_id", itemId);
            eventValue.put("af_currency", currency);
            AppsFlyerLib.getInstance().trackEvent(activity, "af_purchase", eventValue);

            activity.logFacebookPurchase(currency, amount / 100d);
        }
    }

    public static void addResourceSinkEvent(String currency, float amount, String itemType, String itemId) {
        // Sink marks currency spent, while the Source variant below marks currency gained.
        GameAnalytics.addResourceEventWithFlowType(GAResourceFlowType.Sink, currency, amount, itemType, itemId);
    }

    public static void addResourceSourceEvent(String currency, float amount, String itemType, String itemId) {
        GameAnalytics.addResourceEventWithFlowType(GAResourceFlowType.Source, currency, amount, itemType, itemId);
    }

    public static void addProgressionStartEvent(String progress1, String progress2, String progress3) {
        // Progression levels go through unchanged, nulls included, and the start, fail and
        // complete variants differ only in the status.
        GameAnalytics.addProgressionEventWithProgressionStatus(GAProgressionStatus.Start, progress1, progress2,
                progress3);
    }

    public static void addProgressionFailEvent(String progress1, String progress2, String progress3) {
        GameAnalytics.addProgressionEventWithProgressionStatus(GAProgressionStatus.Fail, progress1, progress2,
                progress3);
    }

    public static void addProgressionCompleteEvent(String progress1, String progress2, String progress3) {
        GameAnalytics.addProgressionEventWithProgressionStatus(GAProgressionStatus.Complete, progress1, progress2,
                progress3);
    }

    public static void addErrorEventWithSeverity(int severity, String message) {
        // The Critical default covers any code outside 1 to 5. For example, 0 or 9 fall through
        // the switch without a match and stay Critical.
        GAErrorSeverity ga_severity = GAErrorSeverity.Critical;
        switch (severity) {
            case 1:
                ga_severity = GAErrorSeverity.Debug;
                break;
            case 2:
                ga_severity = GAErrorSeverity.Info;
                break;
            case 3:
                ga_severity = GAErrorSeverity.Warning;
                break;
            case 4:
                ga_severity = GAErrorSeverity.Error;
                break;
            case 5:
                ga_severity = GAErrorSeverity.Critical;
                break;
        }
        GameAnalytics.addErrorEventWithSeverity(ga_severity, message);
    }
}
