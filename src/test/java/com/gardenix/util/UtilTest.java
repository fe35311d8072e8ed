/*
 * Covers helpers in the two Util classes and FirebaseUnity: device language and SDK level,
 * vibration, the intents that open settings screens, and the life cycle of YLService.
 * ShadowActivity records every started activity, and the tests remove those intents one call at a
 * time. The service test drives Robolectric's ActivityManager shadow by hand, listing the service
 * and setting the process importance. It also installs its own SecurityManager to observe
 * System.exit.
 */
package com.gardenix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;

import com.gardenix.xgoogle.FirebaseUnity;

import java.security.Permission;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);
    /**
     * Each getNextStartedActivity call on this shadow removes one recorded intent, the most
     * recently started first, and returns null once none are left.
     */
    private final ShadowActivity started = shadowOf(activity);

    @Test
    @Config(qualifiers = "fr-rFR")
    public void languageAndSdkLevelComeFromTheDevice() {
        // The fr-rFR qualifier sets the device locale, and both Util classes return only the
        // language part of it.
        assertEquals("fr", Util.getDeviceLanguageCode());
        assertEquals("fr", com.gardenix.xgoogle.Util.getDeviceLanguageCode());
        assertEquals(Build.VERSION.SDK_INT, Util.ANDROID_SDK_INT());
        assertEquals(35, FirebaseUnity.ANDROID_SDK_INT());
    }

    @Test
    public void vibratesForTheGivenMilliseconds() {
        Util.Vibrate(activity, 500);
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        // Robolectric's Vibrator shadow keeps the requested duration, so the 500 passed in must be
        // the 500 read back.
        assertEquals(500, shadowOf(vibrator).getMilliseconds());
    }

    private void assertAppDetails(Intent intent) {
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The data URI names the app's own package, the same one the notification intents carry as
        // an extra.
        assertEquals(Uri.fromParts("package", "selrevia.ylempire", null), intent.getData());
    }

    @Test
    public void settingViewsOpenThisPackagesScreens() {
        Util.OpenSettingView(activity, 1);
        FirebaseUnity.OpenSettingView(activity, 1);
        // Both classes build the same notification intent for kind 1, so the loop checks two
        // matching intents.
        for (int i = 0; i < 2; i++) {
            Intent notifications = started.getNextStartedActivity();
            assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifications.getAction());
            assertEquals("selrevia.ylempire", notifications.getStringExtra(Settings.EXTRA_APP_PACKAGE));
            assertTrue((notifications.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }

        Util.OpenSettingView(activity, 2);
        FirebaseUnity.OpenSettingView(activity, 2);
        com.gardenix.xgoogle.Util.toPermissionSetting(activity);
        com.gardenix.xgoogle.Util.toApplicationInfo(activity);
        com.gardenix.xgoogle.Util.toSystemConfig(activity);
        // Kind 2 from both OpenSettingView methods plus the three xgoogle.Util helpers all open
        // the app details screen, five intents in total.
        for (int i = 0; i < 5; i++) {
            assertAppDetails(started.getNextStartedActivity());
        }

        Util.OpenSettingView(activity, 3);
        FirebaseUnity.OpenSettingView(activity, 0);
        // Kinds 3 and 0 start nothing, so no intent is left to remove.
        assertNull(started.getNextStartedActivity());
    }

    /** The system's part: lists the service as running, as a device does once it is started. */
    private void listServiceAsRunning(Application app) {
        // Only the component name is filled in, so isServiceRunning must find the service by its
        // class name alone.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, YLService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
    }

    private static void setProcessImportance(Application app, int importance) {
        // The process entry is matched through its name, which is why it uses the package name.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        process.importance = importance;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }

    @Test
    public void serviceRestartsAndEndsTheProcessOnlyInTheBackground() throws Exception {
        Application app = activity.getApplication();
        // Init stores the activity, since startYlService takes no context of its own.
        Util.Init(activity);
        Util.startYlService();
        assertEquals(YLService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // While the service is not listed as running, it is only started, with no stop before it.
        assertNull(shadowOf(app).getNextStoppedService());

        listServiceAsRunning(app);
        assertTrue(Util.isServiceRunning(activity, "com.gardenix.util.YLService"));
        // Once listed as running, startYlService stops the service and then starts it again, so a
        // stop and a new start are both recorded.
        Util.startYlService();
        assertEquals(YLService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(YLService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        ServiceController<YLService> service = Robolectric.buildService(YLService.class).create();
        // While the process is in the foreground, the service must not end it even though the time
        // limit has already passed.
        setProcessImportance(app, ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        // as if four hours had passed: the service compares the time since its start with this limit
        ReflectionHelpers.setStaticField(YLService.class, "TIME_LIMIT", -1L);
        service.startCommand(0, 1);
        // The previous manager is kept so the finally block restores it even when an assertion
        // fails.
        SecurityManager system = System.getSecurityManager();
        ExitRecorder exit = new ExitRecorder();
        System.setSecurityManager(exit);
        try {
            // The 1.5 s wait gives the running service time to compare against the limit; in the
            // foreground neither exit nor stopSelf may follow.
            Thread.sleep(1500);
            assertFalse(exit.exited);
            assertFalse(shadowOf(service.get()).isStoppedBySelf());

            setProcessImportance(app, ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
            // After the switch to cached importance, the loop polls up to 30 times at 100 ms,
            // about 3 s, and ends early once exit is seen.
            for (int i = 0; i < 30 && !exit.exited; i++) {
                Thread.sleep(100);
            }
        } finally {
            System.setSecurityManager(system);
        }
        assertTrue(exit.exited);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    /** Records System.exit instead of ending the test's JVM. */
    private static class ExitRecorder extends SecurityManager {
        /**
         * The flag is set on whichever thread calls System.exit and read by the polling test
         * thread, hence volatile.
         */
        volatile boolean exited;

        @Override
        public void checkExit(int status) {
            exited = true;
            // Throwing makes the exit call fail in its caller instead of ending the JVM running
            // the tests.
            throw new SecurityException("exit " + status);
        }

        @Override
        public void checkPermission(Permission permission) {
        }
    }
}
