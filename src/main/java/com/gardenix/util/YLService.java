/*
 * Service that ends the whole app process once the app has stayed out of the foreground past a
 * time limit. Each onStartCommand cancels any earlier timer, records the start time and schedules
 * a one-second task; after TIME_LIMIT the task checks isAppOnBackground on every tick and, when
 * true, cancels the timer, stops the service and exits. Util starts and stops it, and onDestroy
 * cancels the timer.
 */
package com.gardenix.util;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class YLService extends Service {
    private final static String TAG = "YLService Log ";
    /**
     * The instance that last received onStartCommand; the timer task stops this one.
     */
    private static YLService sInstance = null;
    /**
     * 4*60*60*1000 = 14,400,000 milliseconds.
     */
    private static long TIME_LIMIT = 4 * 60 * 60 * 1000; //4 hours;
    private long m_lStartTime = 0;
    private Timer mTimer = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        System.out.println(TAG + "onCreate");
    }

    TimerTask task = null;
    /**
     * Cancels and clears both task and timer, so calling it again, or before any timer exists,
     * does nothing.
     */
    void CloseTimer() {
        if (task != null) {
            task.cancel();
            task = null;
        }

        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        System.out.println(TAG + "onStartCommand");
        sInstance = this;
        Log.d(TAG, "Close Timer onStartCommand ");
        CloseTimer();
        // once the time limit has passed with the app in the background, end the process
        task = new TimerTask() {
            @Override
            public void run() {
                // E.g. with a start at time t, nothing happens before t plus 14,400,000 ms; after
                // that every tick exits as soon as the app is found in the background.
                if (System.currentTimeMillis() - m_lStartTime > TIME_LIMIT) {
                    if (isAppOnBackground()) {
                        Log.d(TAG, "Close Timer After Timer excute");
                        CloseTimer();
                        sInstance.stopSelf();
                        // Ends the whole process, not only the service.
                        System.exit(0);
                    }
                }
            }
        };
        // Recorded after the old timer is cancelled, so each new start restarts the four-hour
        // window.
        m_lStartTime = System.currentTimeMillis();
        mTimer = new Timer();
        // Delay 0 and period 1000 ms: the first check runs at once, on the Timer's own thread
        // rather than the main thread.
        mTimer.schedule(task, 0, 1000);
        return super.onStartCommand(intent, flags, startId);
    }

    public boolean isAppOnBackground() {
        Context context = getApplicationContext();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        String packageName = context.getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcs = am.getRunningAppProcesses();
        // A null list counts as not in background, so no exit happens on that tick.
        if (appProcs == null) {
            System.out.println(TAG + "isAppOnBackground false ");
            return false;
        }

        for (ActivityManager.RunningAppProcessInfo appProc : appProcs) {
            Log.d(TAG, appProc.processName + " " + appProc.importance);
            // Background means this package's process has an importance other than foreground or
            // visible; the first process with the package name that matches decides.
            if (appProc.processName.equals(packageName) && appProc.importance !=
                    ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProc.importance !=
                    ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {

                System.out.println(TAG + "isAppOnBackground true ");
                return true;
            }
        }
        System.out.println(TAG + "isAppOnBackground false 2");
        return false;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "Close Timer onDestroy ");
        CloseTimer();

        super.onDestroy();
    }

}
