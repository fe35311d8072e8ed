package testing;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import standin.AppsFlyerService;

/**
 * Records what reaches the AppsFlyer SDK (its 6.13.0 implementation class), then lets the SDK run it,
 * with the stand-in attribution service answering (one shadow a class, so this one extends it).
 */
@Implements(className = AppsFlyerCalls.SDK, isInAndroidSdk = false)
public class AppsFlyerCalls extends AppsFlyerService {
    /**
     * Both init and start add their dev key, so one init followed by one start leaves two entries.
     */
    public static final List<String> devKeys = new ArrayList<>();
    public static final List<String> eventNames = new ArrayList<>();
    public static final List<Map<String, Object>> eventValues = new ArrayList<>();

    @Implementation
    protected AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        devKeys.add(devKey);
        return super.init(devKey, listener, context);
    }

    @Implementation
    protected void start(Context context, String devKey, AppsFlyerRequestListener listener) {
        devKeys.add(devKey);
        super.start(context, devKey, listener);
    }

    @Implementation
    protected void logEvent(Context context, String name, Map<String, Object> values, AppsFlyerRequestListener listener) {
        eventNames.add(name);
        eventValues.add(values);
        // The reflector calls the SDK's own logEvent and skips this shadow, which would otherwise
        // call itself.
        reflector(Sdk.class, sdk).logEvent(context, name, values, listener);
    }

    @ForType(className = SDK)
    interface Sdk {
        @Direct
        void logEvent(Context context, String name, Map<String, Object> values, AppsFlyerRequestListener listener);
    }
}
