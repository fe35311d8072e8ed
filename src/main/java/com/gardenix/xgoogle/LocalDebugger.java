/*
 * Provides static debugging hooks for a Unity app on Android. Anr stalls the UI thread by adding a
 * headless fragment whose view creation sleeps for twenty seconds. The other helpers run the
 * setprop and getprop system binaries to write or read a system property. checkGetSystemProperty
 * forwards a non-empty value to the Unity object "/Root/Sdk".
 */
package com.gardenix.xgoogle;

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
	 * Set by Init; Anr dereferences it, so calling Anr before Init throws NullPointerException.
	 */
	private static Activity mContext = null;

	public static void Init(Activity act) {
		mContext = act;
	}

	public static void Anr() {
		FragmentTransaction fragTrans = mContext.getFragmentManager().beginTransaction();
		Fragment frag = new LocalDebugger();

		Bundle args = new Bundle();
		args.putString("action", "anr");
		frag.setArguments(args);

		fragTrans.add(frag, TAG);
		// Allowing state loss lets the commit proceed even after the activity has saved its
		// instance state.
		fragTrans.commitAllowingStateLoss();
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("Unity", "onCreateView ");
		if (container == null) {
			Log.d("Unity", "null ");
		}

		// Only Anr sets these arguments, so a LocalDebugger created any other way has none to read
		// here.
		String action = getArguments().getString("action");
		Log.d("Unity", "action " + action);
		if (action.equals("anr")) {
			// block UI thread
			try {
				Log.d("Unity", "Thread.sleep start");
				// This runs on the main thread, so input and drawing stall for the whole twenty
				// seconds, well past Android's ANR timeout.
				Thread.sleep(20 * 1000);
				Log.d("Unity", "Thread.sleep end");
			} catch (InterruptedException e) {
                Log.e("Test", "", e);
            }
		}

		return null;
	}

	public static void setSystemProperty(String name, String value) {
	    InputStreamReader isr = null;
	    BufferedReader br = null;

	    try {
			// String.valueOf turns a null name or value into the text "null" instead of passing
			// null to exec.
			Process p = Runtime.getRuntime().exec(new String[] {
					"/system/bin/setprop", String.valueOf(name), String.valueOf(value) });
			isr = new InputStreamReader(p.getInputStream());
			br = new BufferedReader(isr);
			Log.d(TAG, "<OUTPUT>");

			String lineStr;
			// Reads all of the output before waitFor, so the child cannot block on a full output
			// pipe.
			while ((lineStr = br.readLine()) != null)
				Log.d(TAG, lineStr);
			Log.d(TAG, "</OUTPUT>");

			int exitVal = p.waitFor();
			Log.d(TAG, "Process exitValue: " + exitVal);
	  	} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			closeQuietly(isr);
			closeQuietly(br);
		}
	}

	/**
	*	Sends the property value to Unity when it is non-empty.
	*/
	public static void checkGetSystemProperty(String name) {
		String s = readSystemProperty(name);
		if (s != null && !s.isEmpty()) {
			UnityPlayer.UnitySendMessage("/Root/Sdk", "OnGetSystemProperty", s);
		}
	}

	public static String readSystemProperty(String name) {
	    String s = null;
	    InputStreamReader isr = null;
	    BufferedReader br = null;
	    Process p = null;

	    try {
	      p = Runtime.getRuntime().exec(new String[] {
	          "/system/bin/getprop", name });
	      isr = new InputStreamReader(p.getInputStream());
	      br = new BufferedReader(isr);
	      // Only the first output line is kept; s stays null if nothing was printed or exec threw.
	      s = br.readLine();
	    } catch (IOException e) {
			// property unavailable; return what was read so far
	    } finally {
			closeQuietly(isr);
			closeQuietly(br);
			if (p != null) {
				// Ends the getprop process without waiting for its exit status.
				p.destroy();
			}
	    }

	    return s;
  	}

	/**
	* Closes 'closeable', ignoring any checked exceptions. Does nothing if 'closeable' is null.
	*/
  	static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
			// ignore
			}
		}
	}

}
