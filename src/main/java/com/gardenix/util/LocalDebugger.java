/*
 * Debug helpers called statically: Anr adds a view-less instance of this fragment whose
 * onCreateView blocks the main thread for 20 seconds, and the property methods run the system
 * setprop and getprop binaries as child processes. checkGetSystemProperty forwards a non-empty
 * property value to the Unity scene through UnitySendMessage. Init must run before Anr, which uses
 * the Activity kept in the static mContext.
 */
package com.gardenix.util;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;

public class LocalDebugger extends Fragment {

    private static String TAG = "LocalDebugger";
    /**
     * Set only by Init; Anr uses it directly, so Init must be called first.
     */
    private static Activity mContext = null;

    public static void Init(Activity activity) {
        mContext = activity;
    }

    public static void Anr() {
        Activity activity = mContext;
        FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
        Fragment fragment = new LocalDebugger();
        Bundle bundle = new Bundle();
        bundle.putString("action", "anr");
        fragment.setArguments(bundle);
        // Added with a tag and no container id, so the fragment has no view parent and
        // onCreateView receives a null container.
        transaction.add(fragment, TAG);
        // commitAllowingStateLoss lets the transaction through even after the Activity has saved
        // its state, where commit would throw; the fragment is attached later on the main thread.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("Unity", "onCreateView ");
        if (container == null) {
            Log.d("Unity", "null ");
        }
        // Instances built by Anr always carry an action argument.
        String action = getArguments().getString("action");

        Log.d("Unity", "action " + action);
        if (action.equals("anr")) {
            try {
                Log.d("Unity", "Thread.sleep start");
                // Sleeping 20 seconds on the main thread inside a lifecycle callback stalls input
                // and drawing long enough for the system to report the app as not responding;
                // returning null adds no view.
                Thread.sleep(20000);
                Log.d("Unity", "Thread.sleep end");
            } catch (InterruptedException e) {
                Log.e("Test", "", e);
            }
        }
        return null;
    }

    public static void setSystemProperty(String name, String value) {

        Process process = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader reader = null;
        try {
            String command = "/system/bin/setprop";
            // An argument array, not a command line, so name and value reach setprop as separate
            // arguments without shell parsing.
            process = Runtime.getRuntime().exec(new String[]{
                    command, name, value
            });
            inputStreamReader = new InputStreamReader(process.getInputStream());
            reader = new BufferedReader(inputStreamReader);

            Log.d(TAG, "<OUTPUT>");
            String tmp = null;
            // Output is read to the end before waitFor, so the child cannot stall on a full pipe;
            // each line is logged between the OUTPUT markers.
            while ((tmp = reader.readLine()) != null) {
                Log.d(TAG, tmp);
            }
            Log.d(TAG, "</OUTPUT>");
            int exitValue = process.waitFor();
            Log.d(TAG, "Process exitValue: " + exitValue);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(inputStreamReader);
            closeQuietly(reader);
        }
    }

    public static void checkGetSystemProperty(String name) {
        String res = readSystemProperty(name);
        if (res != null && !res.isEmpty()) {
            // Calls OnGetSystemProperty on the object at /Root/Sdk; null or empty results send
            // nothing.
            UnityPlayer.UnitySendMessage("/Root/Sdk", "OnGetSystemProperty", res);
        }
    }


    public static String readSystemProperty(String key) {
        String res = null;
        Process process = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader reader = null;
        try {
            String command = "/system/bin/getprop";
            process = Runtime.getRuntime().exec(new String[]{
                    command, key
            });
            inputStreamReader = new InputStreamReader(process.getInputStream());
            reader = new BufferedReader(inputStreamReader);
            // Only the first output line is read and the process is then ended; an unset
            // property or an exec failure gives an empty or null result.
            res = reader.readLine();
        } catch (IOException e) {
            // unreadable property yields null
        } finally {
            closeQuietly(inputStreamReader);
            closeQuietly(reader);
            if (process != null) {
                process.destroy();
            }
        }
        return res;
    }

    /**
     * Swallows IOException from close, so cleanup in finally blocks never throws.
     */
    static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ioe) {
            // ignore
        }
    }

}
