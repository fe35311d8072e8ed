/*
 * Stand-in for AppsFlyer's attribution service, which answers an app's start with the install's
 * conversion data. The SDK's own request worker can't run on the JVM, so no answer would come: this
 * Robolectric shadow of the SDK's implementation class (6.13.0) lets the real init and start run,
 * keeps the conversion listener given to init and, once the SDK is started, answers it on the main
 * thread as the service answers an install from no campaign ("Organic"; is_first_launch only on the
 * first start of the install, told by its AppsFlyer id). Tests and the example that want the answer
 * list it in @Config(shadows = ...).
 */
package standin;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(className = AppsFlyerService.SDK, isInAndroidSdk = false)
public class AppsFlyerService {
    public static final String SDK = "com.appsflyer.internal.AFb1vSDK";
    /** The AppsFlyer ids of the installs the service has seen start. */
    private static final Set<String> started = new HashSet<>();

    @RealObject protected Object sdk;
    private AppsFlyerConversionListener listener;

    @Implementation
    protected AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.listener = listener;
        return reflector(Sdk.class, sdk).init(devKey, listener, context);
    }

    @Implementation
    protected void start(Context context, String devKey, AppsFlyerRequestListener requestListener) {
        reflector(Sdk.class, sdk).start(context, devKey, requestListener);
        AppsFlyerConversionListener answered = listener;
        if (answered == null) {
            return;
        }
        Map<String, Object> conversion = new HashMap<>();
        conversion.put("af_status", "Organic");
        conversion.put("is_first_launch", started.add(((AppsFlyerLib) sdk).getAppsFlyerUID(context)));
        new Handler(Looper.getMainLooper()).post(() -> answered.onConversionDataSuccess(conversion));
    }

    @ForType(className = SDK)
    interface Sdk {
        @Direct
        AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context);

        @Direct
        void start(Context context, String devKey, AppsFlyerRequestListener listener);
    }
}
