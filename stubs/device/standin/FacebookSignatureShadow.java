/*
 * Stand-in for the check that an installed app is one of Facebook's: the SDK accepts an app only when
 * its signing certificate is Facebook's own, which no stand-in app can carry. This Robolectric shadow
 * of FacebookSignatureValidator answers for the device instead: true for the stand-in Messenger
 * (Device.messengerApp()) when it is installed, false otherwise. Tests and the example that want
 * Messenger list it in @Config(shadows = ...).
 */
package standin;

import android.content.Context;
import android.content.pm.PackageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.facebook.internal.FacebookSignatureValidator", isInAndroidSdk = false)
public class FacebookSignatureShadow {
    @Implementation
    public static boolean validateSignature(Context context, String packageName) {
        if (!packageName.equals(Device.MESSENGER)) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
