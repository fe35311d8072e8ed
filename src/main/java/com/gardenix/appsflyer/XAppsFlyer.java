/*
 * Bridges a Unity game to the AppsFlyer Android SDK through static methods that Unity calls with
 * the current Activity. initSDK must run first: it registers a conversion listener and starts the
 * SDK, and the first successful conversion-data callback is forwarded back to Unity. The event
 * methods then pass event names and parameter maps to the shared AppsFlyerLib instance, and their
 * results are only logged. Extra event parameters arrive as a JSON string and are flattened into a
 * string-valued map by JsonStringToMap.
 */
package com.gardenix.appsflyer;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class XAppsFlyer {

    private static final String Tag = "XAppsFlyerTag";
    private static final String UnitySuccessCallbackName = "UnityAppsFlyerSuccessCallback";
    private static final String UnityErrorCallbackName = "UnityAppsFlyerErrorCallback";
    /**
     * Name of the Unity GameObject that receives callbacks; it starts as null, so the Unity side
     * must assign it before the SDK's conversion callback triggers sendToUnity.
     */
    public static String UnityGameObjectName = null;

    //初始化AppsFlyer SDK
    public static void initSDK(Activity activity,String devKey,boolean useDebugMode)
    {
        AppsFlyerLib.getInstance().setDebugLog(useDebugMode);
        // Only a successful conversion-data result reaches Unity; the other three callbacks only
        // write to the log.
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> map) {
                Log.d(Tag,"initSDK onConversionDataSuccess");
                sendToUnity("AppsFlyer init success");
            }

            @Override
            public void onConversionDataFail(String s) {
                Log.e(Tag,"initSDK onConversionDataSuccess");
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> map) {
                Log.d(Tag,"initSDK onAppOpenAttribution");
            }

            @Override
            public void onAttributionFailure(String s) {
                Log.e(Tag,"initSDK onAttributionFailure : "+ s);
            }
        };

        AppsFlyerLib appsflyer = AppsFlyerLib.getInstance();
        // init registers the dev key and listener, and start then begins tracking with the same
        // key, so init has to come first.
        appsflyer.init(devKey, conversionListener, activity);
        appsflyer.start(activity, devKey, new AppsFlyerRequestListener(){
            @Override
            public void onSuccess() {
                Log.d(Tag,"start onSuccess");
            }

            @Override
            public void onError(int i, @NonNull String s) {
                Log.e(Tag,"start error "+ i + "  "+ s);
            }
        });
    }

    //发送AF自定义事件，支持json string格式的附加参数
    public static void AFLogEvent(Activity activity,String eventName,String jsonStr)
    {
        // Stays null when jsonStr is null or empty, or when parsing fails, so the event is still
        // sent, just without parameters.
        Map<String, Object> eventObj = null;
        Log.d(Tag,"AFLogEvent "+eventName+ "  jsonStr:" + jsonStr);
        if(jsonStr !=null && !jsonStr.equals(""))
        {
            try {
                // JsonStringToMap handles its own parse errors and returns null, so a malformed
                // string such as "{level" leads to a parameterless event rather than an exception
                // here.
                eventObj = JsonStringToMap(jsonStr);
            } catch (Exception ex) {
                Log.e(Tag,"AFLogEvent Parse Json Error");
            }
        }
        AppsFlyerLib.getInstance().logEvent(activity,eventName,eventObj,new AppsFlyerRequestListener(){
            @Override
            public void onSuccess() {
                Log.d(Tag,"AFLogEvent onSuccess");
            }

            @Override
            public void onError(int i, @NonNull String s) {
                Log.e(Tag,"AFLogEvent error "+ i + "  "+ s);
            }
        });
    }

    //针对内购上报pricing event
    public static void LogAppPurchase(Activity activity,String currency,String price)
    {
        // Throws if price is not a plain decimal number, so no event is sent for it; for example,
        // "4.99" becomes revenue 4.99.
        double revenue = Double.parseDouble(price);
        Map<String,Object> eventValue = new HashMap<>();
        eventValue.put(AFInAppEventParameterName.CURRENCY,currency);
        // Revenue is stored as a Double and currency as the string passed in, for example "USD".
        eventValue.put(AFInAppEventParameterName.REVENUE,revenue);
        AppsFlyerLib.getInstance().logEvent(activity,AFInAppEventType.PURCHASE,eventValue,new AppsFlyerRequestListener(){
            @Override
            public void onSuccess() {
                Log.d(Tag,"LogAppPurchase onSuccess");
            }

            @Override
            public void onError(int i, @NonNull String s) {
                Log.e(Tag,"LogAppPurchase error "+ i + "  "+ s);
            }
        });
    }

    //上报付费事件
    public static void LogPriceEvent(Activity activity,String currency,String price)
    {
        // Same parsing as LogAppPurchase, but the parameter keys and event name are given here as
        // literal strings.
        double revenue = Double.parseDouble(price);
        Map<String,Object> eventValue = new HashMap<>();
        eventValue.put("af_currency",currency);
        eventValue.put("af_revenue",revenue);
        AppsFlyerLib.getInstance().logEvent(activity,"af_purchase",eventValue,new AppsFlyerRequestListener(){
            @Override
            public void onSuccess() {
                Log.d(Tag,"LogPriceEvent onSuccess");
            }

            @Override
            public void onError(int i, @NonNull String s) {
                Log.e(Tag,"LogPriceEvent error "+ i + "  "+ s);
            }
        });
    }

    //Json字符串转Map
    public static Map<String, Object> JsonStringToMap(String jsonStr)
    {
        // Returns null for null or empty input and for malformed JSON, never an empty map in those
        // cases.
        Map<String,Object> ret = null;
        if(jsonStr !=null && !jsonStr.equals(""))
        {
            try {
                Map<String,Object> resultMap=new HashMap<String, Object>();
                JSONObject jsonObject = new JSONObject(jsonStr);
                Iterator<String> keysItr = jsonObject.keys();
                while(keysItr.hasNext()) {
                    String key = keysItr.next();
                    // Every value is converted to a string, so {"level":5} yields "level" mapped
                    // to "5", and a nested object becomes its JSON text.
                    String value = jsonObject.getString(key);
                    Log.d(Tag,"JsonStringToMap jsonObject key:"+key+ "  value:"+ value);
                    resultMap.put(key, value);
                }
                // Assigned only after the whole loop, so an error partway through discards the
                // partially filled map.
                ret = resultMap;
            } catch (Exception ex) {
                Log.e(Tag,"JsonStringToMap Parse Json Error");
            }
        }
        return ret;
    }


    /**
     * 给Unity发送的消息
     */
    private static void sendToUnity(String msg)
    {
        // UnitySendMessage calls the method UnityAppsFlyerSuccessCallback on the GameObject named
        // by UnityGameObjectName, with msg as its single string argument.
        UnityPlayer.UnitySendMessage(UnityGameObjectName,UnitySuccessCallbackName,msg);
    }

    /**
     * 给Unity发送的错误信息
     */
    private static void sendErrorToUnity(String errorMsg)
    {
        UnityPlayer.UnitySendMessage(UnityGameObjectName,UnityErrorCallbackName,errorMsg);
    }


}
