/*
 * Stand-in for the device's Play services, which Robolectric reports missing: a Robolectric shadow
 * of GoogleApiAvailability that reports them present. Tests and the example that want Play
 * services list it (and LightPlayServicesShadow) in @Config(shadows = ...).
 */
package standin;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleApiAvailability.class)
public class PlayServicesShadow {
    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        return ConnectionResult.SUCCESS;
    }
}
