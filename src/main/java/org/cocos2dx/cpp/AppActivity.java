/*
 * Starts the game's activity. On create it loads or makes a persistent player id, hands the
 * activity to the event, notification and analytics helpers, and starts the Facebook and AppsFlyer
 * SDKs. It can also log a purchase to Facebook.
 */
package org.cocos2dx.cpp;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;
import com.drabenex.skydoms.EventDispatcherHelper;
import com.drabenex.skydoms.LocalNotifications;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.plugin.GameAnalyticsWrapper;

public class AppActivity extends Cocos2dxActivity {

    private static final String KEY_MAT_ID = "mat_id";
    /**
     * Static so that getMatID works without an instance; it stays null until the first onCreate
     * has run.
     */
    private static String matID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The player's id is made once, on the first launch, and kept for every launch after.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        matID = preferences.getString(KEY_MAT_ID, null);
        if (matID == null) {
            matID = UUID.randomUUID().toString();
            // apply writes in the background, but matID already holds the value, so readers in
            // this process never wait on the disk.
            preferences.edit().putString(KEY_MAT_ID, matID).apply();
        }

        EventDispatcherHelper.init(this);
        LocalNotifications.getInstance().init(this);
        GameAnalyticsWrapper.init(this);

        FacebookSdk.sdkInitialize(getApplicationContext());
        AppsFlyerLib.getInstance().startTracking(getApplication(), "YOUR_APPSFLYER_DEV_KEY");
    }

    public static String getMatID() {
        return matID;
    }

    public static native boolean nativeTestStore();

    /**
     * amount is in major units, currency an ISO 4217 code.
     */
    public void logFacebookPurchase(String currency, double amount) {
        // BigDecimal.valueOf goes through the double's shortest decimal string, so 4.99 is logged
        // as 4.99 and not as its binary expansion; an unknown currency code makes
        // Currency.getInstance throw IllegalArgumentException.
        AppEventsLogger.newLogger(this).logPurchase(BigDecimal.valueOf(amount), Currency.getInstance(currency));
    }
}
