/*
 * Firebase-side copy of the device helpers: it reports the SDK level and opens this app's
 * notification or app-details settings screen. It uses the same fallbacks as the com.gardenix.util
 * Util helpers. OpenSettingView dispatches by number. The notification path falls back to the
 * app-details screen on Android versions before O, or when starting the activity fails.
 */
package com.gardenix.xgoogle;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

public class FirebaseUnity {
    private static String TAG = "Firebase";

    /**
     * Public static token string that starts empty; no method in this class reads or writes it.
     */
    public static String m_token ="";


    // version 가져오기
    public static int ANDROID_SDK_INT() {
        try {
            Log.d(TAG, "ANDROID_SDK_INT " + Build.VERSION.SDK_INT);
            return Build.VERSION.SDK_INT;

        } catch (Exception ee) {
            Log.e(TAG, "ANDROID_SDK_INT error");
            return 0;
        }
    }


    // 나의 앱내에 있는 세팅뷰 오픈
    // 1_ 알림
    // 2_ 앱 설정
    public static void OpenSettingView(Activity context, int settingType) {
        try {
            Log.d(TAG, "OpenSettingView 1 " + settingType);

            // Values other than 1 and 2 are ignored. Exceptions from either path are logged rather
            // than rethrown.
            if (1 == settingType)
                OpenNotificationSettingView(context);
            else if (2 == settingType)
                OpenAppDetailView(context);


        } catch (Exception ee) {
            Log.e(TAG, ee.toString());
        }

    }

    // 앱내 알림 설정 보기
    public static void OpenNotificationSettingView(Activity context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Log.d(TAG, "OpenNotificationSettingView 11 " + context.getPackageName());
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
                // NEW_TASK is set on this intent only; the app-details intent below starts in the
                // caller's task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                context.startActivity(intent);
            } else {
                Log.d(TAG, "OpenNotificationSettingView 2 " + context.getPackageName());
                OpenAppDetailView(context);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            Log.d(TAG, "OpenNotificationSettingView 3 " + context.getPackageName());
            OpenAppDetailView(context);
        }
    }

    // 앱 설정 보기
    public static void OpenAppDetailView(Activity context) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package URI selects this app's details page. Any failure here propagates unless the
        // caller catches it, as OpenSettingView does.
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);

        context.startActivity(intent);
    }

}
