/*
 * Checks the AppsFlyer bridge under Robolectric, with AppsFlyerCalls installed as a shadow whose
 * static lists collect dev keys, event names and event values. Each test calls XAppsFlyer's static
 * methods. It then compares those lists, or the messages UnityMessages reports, with what the
 * bridge should produce.
 */
package com.gardenix.appsflyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import testing.AppsFlyerCalls;
import testing.UnityMessages;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppsFlyerCalls.class)
public class XAppsFlyerTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    @Before
    public void forget() {
        // The lists are static and outlive each test, so they are cleared first. Otherwise entries
        // from an earlier test would shift the positions compared below.
        AppsFlyerCalls.devKeys.clear();
        AppsFlyerCalls.eventNames.clear();
        AppsFlyerCalls.eventValues.clear();
    }

    @Test
    public void initsAndStartsWithTheDevKeyAndTheConversionReachesUnity() {
        XAppsFlyer.UnityGameObjectName = "Bridge";
        XAppsFlyer.initSDK(activity, "devKey123", false);
        // The same key is recorded twice, one entry for each SDK call that receives it.
        assertEquals(Arrays.asList("devKey123", "devKey123"), AppsFlyerCalls.devKeys);
        // Idling the main looper runs anything initSDK posted to it, before the Unity messages are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("Bridge UnityAppsFlyerSuccessCallback AppsFlyer init success"), UnityMessages.sent());
    }

    @Test
    public void eventCarriesTheJsonParameters() {
        XAppsFlyer.AFLogEvent(activity, "af_level_achieved", "{\"level\":3,\"mode\":\"hard\"}");
        XAppsFlyer.AFLogEvent(activity, "af_tutorial_completion", "");
        assertEquals(Arrays.asList("af_level_achieved", "af_tutorial_completion"), AppsFlyerCalls.eventNames);
        Map<String, Object> expected = new HashMap<>();
        // Values come back as strings, so the JSON number 3 is expected as "3". The empty JSON
        // string for the second event gives a null map, not an empty one.
        expected.put("level", "3");
        expected.put("mode", "hard");
        assertEquals(Arrays.asList(expected, null), AppsFlyerCalls.eventValues);
    }

    @Test
    public void jsonStringToMapGivesStringsOrNull() {
        assertEquals(Collections.singletonMap("ok", "true"), XAppsFlyer.JsonStringToMap("{\"ok\":true}"));
        assertNull(XAppsFlyer.JsonStringToMap(null));
        assertNull(XAppsFlyer.JsonStringToMap(""));
        // Malformed JSON yields null rather than an exception, as do null and the empty string.
        assertNull(XAppsFlyer.JsonStringToMap("{level:"));
    }

    @Test
    public void purchasesAreRevenueEvents() {
        XAppsFlyer.LogAppPurchase(activity, "USD", "4.99");
        XAppsFlyer.LogPriceEvent(activity, "EUR", "0.5");
        assertEquals(Arrays.asList("af_purchase", "af_purchase"), AppsFlyerCalls.eventNames);
        Map<String, Object> usd = new HashMap<>();
        usd.put("af_currency", "USD");
        // The revenue text is parsed to a double, so "4.99" becomes 4.99, while the currency stays
        // a string. Both methods log the same af_purchase event name.
        usd.put("af_revenue", 4.99);
        Map<String, Object> eur = new HashMap<>();
        eur.put("af_currency", "EUR");
        eur.put("af_revenue", 0.5);
        assertEquals(Arrays.asList(usd, eur), AppsFlyerCalls.eventValues);

        assertThrows(NumberFormatException.class, () -> XAppsFlyer.LogAppPurchase(activity, "USD", "free"));
        assertThrows(NumberFormatException.class, () -> XAppsFlyer.LogPriceEvent(activity, "USD", ""));
        // A price that fails to parse throws before anything is logged, so only the two earlier
        // events remain.
        assertEquals(2, AppsFlyerCalls.eventNames.size());
    }
}
