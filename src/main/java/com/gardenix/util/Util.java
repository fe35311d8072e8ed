/*
 * Static helpers for an Android activity: starting and stopping YLService, reading the device
 * language and SDK level, vibrating, and opening this app's system settings screens. Init must be
 * called first, because the service helpers use the activity it stores; the settings and vibration
 * helpers take the activity as an argument instead. Service control looks up the system's
 * running-service list by class name before acting, so a start always restarts a running instance.
 */
package com.gardenix.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;

import java.util.List;
import java.util.Locale;

public class Util {



    /**
     * Set by Init and shared by every service helper; a call made before Init reaches a null
     * activity.
     */
    private static Activity mContext;
    private static String TAG = "Util";

    public static void Init(Activity context)
    {
        mContext = context;
    }

    public static String getDeviceLanguageCode()
    {
        // Returns only the language part of the default locale; for English as used in the United
        // States this is "en", with no country.
        return Locale.getDefault().getLanguage();
    }


    public static void startYlService()
    {
        Log.d(TAG, "start YLService 1");
        // A running instance is stopped before the new start request, so the service goes through
        // a stop and a fresh start instead of only receiving another start command.
        if (isServiceRunning(mContext, "com.gardenix.util.YLService") == true)
            stopService();


        Log.d(TAG, "start YLService 2");
        Intent myService = new Intent(mContext, YLService.class);
        Log.d(TAG, "start YLService");
        mContext.startService(myService);

    }

    public static void stopService()
    {

        Log.d(TAG, "stop YLService 1");
        if (isServiceRunning(mContext, "com.gardenix.util.YLService") == true){
            Log.d(TAG, "stop YLService 2");
            Intent myService = new Intent(mContext, YLService.class);
            Log.d(TAG, "stop YLService");
            mContext.stopService(myService);
        }

    }

    public static boolean isServiceRunning(Context context, String serviceClassName){
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for the whole list. The match compares fully qualified class
        // names exactly, which is why the callers here pass com.gardenix.util.YLService.
        final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);

        boolean isRunning = false;
        if( services.size() <= 0)
            return false;

        for (int i = 0; i < services.size(); i++) {

            if (services.get(i).service.getClassName().equals(serviceClassName)) {
                isRunning = true;
                break;
            }
        }

        if( isRunning)
            Log.d(TAG, "service is running");
        else
            Log.d(TAG, "service is not running");
        return isRunning;
    }

    public static void Vibrate(Activity context, int time) {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);


        // The duration is in milliseconds, so a time of 500 vibrates for half a second.
        v.vibrate(time);

    }

    //version 가져오기
    public static int ANDROID_SDK_INT(){
        // If anything in this block throws, the catch returns 0 instead of the SDK level.
        try
        {
            Log.d(TAG, "ANDROID_SDK_INT " + Build.VERSION.SDK_INT);
            return Build.VERSION.SDK_INT;

        }catch( Exception ee)
        {
            Log.e(TAG, "ANDROID_SDK_INT error");
            return 0;
        }
    }

    // 나의 앱내에 있는 세팅뷰 오픈
    // 1_ 알림
    // 2_ 앱 설정
    public static void OpenSettingView(Activity context, int settingType )
    {
        try
        {
            Log.d(TAG, "OpenSettingView 1 "+settingType);

            // A settingType other than 1 or 2 only logs. Exceptions from either screen are logged
            // and swallowed here.
            if( 1 == settingType )
                OpenNotificationSettingView( context );
            else if( 2 == settingType )
                OpenAppDetailView( context );


        }catch(Exception  ee)
        {
            Log.e(TAG, ee.toString());
        }

    }

    // 앱내 알림 설정 보기
    public static void OpenNotificationSettingView (Activity context)
    {
        try{
            // App notification settings need API 26 (O) and the package extra. Older versions, and
            // any failure, fall back to the general app details screen. The fallback inside the
            // catch has no try of its own, so an exception it throws reaches the caller.
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ){
                Log.d(TAG, "OpenNotificationSettingView 11 "+context.getPackageName());
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }else{
                Log.d(TAG, "OpenNotificationSettingView 2 "+context.getPackageName());
                OpenAppDetailView(context);
            }
        } catch (Exception  e) {
            Log.e(TAG, e.toString());
            Log.d(TAG, "OpenNotificationSettingView 3 "+context.getPackageName());
            OpenAppDetailView(context);
        }
    }

    // 앱 설정 보기
    public static void OpenAppDetailView( Activity context )
    {
        Intent intent = new Intent();
        intent.setAction( Settings.ACTION_APPLICATION_DETAILS_SETTINGS );
        // The package-scheme URI points the details screen at this app. There is no try block
        // here, so a failed start propagates to the caller.
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        context.startActivity(intent);

    }
}
