/*
 * Robolectric tests that follow each call of GameAnalyticsWrapper into the logs. The GameAnalytics
 * stub writes each event with all its values, and the AppsFlyer and Facebook SDKs, with debug
 * logging on, write the purchases they send. NativeHalf's nativeTestStore decides whether business
 * events are sent at all.
 */
package org.cocos2dx.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.NativeHalf;

@RunWith(RobolectricTestRunner.class)
public class GameAnalyticsWrapperTest {

    @Before
    public void start() {
        NativeHalf.reset();
        Robolectric.setupActivity(AppActivity.class);
        AppsFlyerLib.getInstance().setDebugLog(true);
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        // Clears what onCreate logged, so only the wrapper's own calls are matched.
        ShadowLog.clear();
    }

    private static List<String> logged(String tag, String part) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // An empty part matches every message of the tag.
            if (item.msg.contains(part)) {
                messages.add(item.msg);
            }
        }
        return messages;
    }

    @Test
    public void purchaseReachesGameAnalyticsAppsFlyerAndFacebook() throws Exception {
        GameAnalyticsWrapper.addBusinessEventWithCurrency("USD", 499, "gems", "gem_pack", "shop", "cmVjZWlwdA==", "sig");
        GameAnalyticsWrapper.addBusinessEventWithCurrency("EUR", 250, "gold", "gold_bag", "shop");

        // The receipt reaches GameAnalytics Base64-decoded and with "google_play" as the store,
        // while the five-argument call passes no receipt.
        assertEquals(Arrays.asList("business [USD, 499, gems, gem_pack, shop, receipt, google_play, sig]",
                "business [EUR, 250, gold, gold_bag, shop]"), logged("GameAnalytics", ""));
        List<String> facebook = logged("FacebookSDK.AppEvents", "fb_mobile_purchase");
        // The amount is in cents, so 499 becomes 4.99 and 250 becomes 2.5 in the Facebook
        // purchase.
        assertTrue(facebook.get(0).contains("\"_valueToSum\":4.99,\"fb_currency\":\"USD\""));
        assertTrue(facebook.get(1).contains("\"_valueToSum\":2.5,\"fb_currency\":\"EUR\""));
        // AppsFlyer logs on its own thread and escapes the quotes inside its logged JSON. The test
        // polls up to 10 s for the second purchase and then reads the first.
        for (int waited = 0; logged("AppsFlyer_4.8.13", "\\\"af_revenue\\\":2.5").isEmpty() && waited < 100; waited++) {
            Thread.sleep(100);
        }
        String appsFlyer = logged("AppsFlyer_4.8.13", "\\\"af_revenue\\\":4.99").get(0);
        assertTrue(appsFlyer, appsFlyer.contains("\\\"af_content_id\\\":\\\"gem_pack\\\""));
    }

    @Test
    public void testStoreSendsNoPurchaseButTheOtherEvents() {
        NativeHalf.setTestStore(true);
        GameAnalyticsWrapper.addBusinessEventWithCurrency("USD", 499, "gems", "gem_pack", "shop", "cmVjZWlwdA==", "sig");
        GameAnalyticsWrapper.addBusinessEventWithCurrency("USD", 499, "gems", "gem_pack", "shop");
        GameAnalyticsWrapper.addResourceSinkEvent("gold", 5, "tower", "arrow_tower");
        GameAnalyticsWrapper.addResourceSourceEvent("gold", 20, "reward", "chest");
        GameAnalyticsWrapper.addProgressionStartEvent("world1", "level1", "");
        GameAnalyticsWrapper.addProgressionFailEvent("world1", "level1", "");
        GameAnalyticsWrapper.addProgressionCompleteEvent("world1", "level2", "boss");

        // With the test store set, neither business call reaches any of the three, but resource
        // and progression events still do; the int amounts reach GameAnalytics as floats, so 5
        // becomes 5.0.
        assertEquals(Arrays.asList("resource [Sink, gold, 5.0, tower, arrow_tower]",
                "resource [Source, gold, 20.0, reward, chest]", "progression [Start, world1, level1, ]",
                "progression [Fail, world1, level1, ]", "progression [Complete, world1, level2, boss]"),
                logged("GameAnalytics", ""));
        assertEquals(0, logged("FacebookSDK.AppEvents", "fb_mobile_purchase").size());
        assertEquals(0, logged("AppsFlyer_4.8.13", "af_purchase").size());
    }

    @Test
    public void undecodableReceiptGoesEmptyAndSeveritiesMap() {
        // "%%%" is not Base64, so the receipt reaches GameAnalytics as an empty string.
        GameAnalyticsWrapper.addBusinessEventWithCurrency("USD", 99, "gems", "gem_few", "shop", "%%%", "sig");
        for (int severity = 0; severity <= 6; severity++) {
            GameAnalyticsWrapper.addErrorEventWithSeverity(severity, "e" + severity);
        }
        // Severities 1 to 4 map to Debug, Info, Warning and Error; 0 and any value above 4 become
        // Critical.
        assertEquals(Arrays.asList("business [USD, 99, gems, gem_few, shop, , google_play, sig]",
                "error [Critical, e0]", "error [Debug, e1]", "error [Info, e2]", "error [Warning, e3]",
                "error [Error, e4]", "error [Critical, e5]", "error [Critical, e6]"), logged("GameAnalytics", ""));
    }
}
