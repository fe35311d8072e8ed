/*
 * Tests CtoDisplayMode.resolveTargetFps against a display whose modes the test sets itself. Each
 * call runs on a separate thread, as Unity's would, and the main looper is then idled so that work
 * the call posted there lands before the window's attributes are checked. Between calls the test
 * moves the display's current mode with displayModes.
 */
package com.selrevia.cto;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.display.DisplayManagerGlobal;
import android.os.Looper;
import android.view.Display;
import android.view.DisplayInfo;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class CtoDisplayModeTest {
    /** The display's modes and the one it runs in, as the system sets them. */
    private static void displayModes(int currentId, Display.Mode... modes) {
        // Edits the default display's info, setting both supported-mode lists to the same modes,
        // and hands it to the shadow's changeDisplay, reached by reflection, so the display
        // reports the new modes and current mode.
        DisplayInfo info = DisplayManagerGlobal.getInstance().getDisplayInfo(Display.DEFAULT_DISPLAY);
        info.supportedModes = modes;
        info.appsSupportedModes = modes;
        info.modeId = currentId;
        ReflectionHelpers.callInstanceMethod(Shadow.extract(DisplayManagerGlobal.getInstance()), "changeDisplay",
                ClassParameter.from(int.class, Display.DEFAULT_DISPLAY), ClassParameter.from(DisplayInfo.class, info));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls as Unity does, from its own thread. */
    private static int fromUnityThread(Activity activity, int targetFps) throws InterruptedException {
        // A one-element array carries the result out of the lambda, and join makes the write
        // visible before it is read.
        int[] fps = new int[1];
        Thread unity = new Thread(() -> fps[0] = CtoDisplayMode.resolveTargetFps(activity, targetFps));
        unity.start();
        unity.join();
        shadowOf(Looper.getMainLooper()).idle();
        return fps[0];
    }

    @Test
    public void asksFor60HzAtTheCurrentResolutionAndRestores() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Modes 101 and 103 take the current physical size and 102 takes half of it, so a choice
        // of 103 shows that the resolution is kept while only the rate changes to 60.
        Display.Mode current = activity.getWindowManager().getDefaultDisplay().getMode();
        int width = current.getPhysicalWidth();
        int height = current.getPhysicalHeight();
        Display.Mode[] modes = {
                new Display.Mode(101, width, height, 90f),
                new Display.Mode(102, width / 2, height / 2, 60f),
                new Display.Mode(103, width, height, 60f)};
        displayModes(101, modes);
        WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();

        // With the display still at 90 Hz, the call is expected to give 30 and to ask for mode
        // 103, the full-size 60 Hz mode, rather than 102.
        assertEquals(30, fromUnityThread(activity, 60));
        assertEquals(103, attributes.preferredDisplayModeId);
        // Once the display runs in 103, the same request is expected to give 60.
        displayModes(103, modes);
        assertEquals(60, fromUnityThread(activity, 60));

        // A target of 120 is expected back unchanged, and the preferred mode is cleared back to 0.
        assertEquals(120, fromUnityThread(activity, 120));
        assertEquals(0, attributes.preferredDisplayModeId);

        // With only the 90 Hz mode supported, the test expects 30 and a preferred refresh rate of
        // 60 in place of a mode id, and a second call still gives 30.
        displayModes(101, modes[0]);
        assertEquals(30, fromUnityThread(activity, 60));
        assertEquals(60f, attributes.preferredRefreshRate, 0f);
        assertEquals(30, fromUnityThread(activity, 60));
    }
}
