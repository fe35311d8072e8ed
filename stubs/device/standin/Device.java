/*
 * Stand-in for the parts of a phone that Robolectric's device lacks and that the app reaches:
 * installed apps (a store, the Facebook and Instagram story targets, Messenger), bound services (ad
 * id, sign-in, in-app review), the start of the app's manifest providers, a Google account, the
 * app's signing certificate and, as a Robolectric setting, an unbindable review service. The tests
 * and the example call the parts they need.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.os.IBinder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

public final class Device {
    /** The package of the stand-in Messenger app. */
    public static final String MESSENGER = "com.facebook.orca";

    private Device() {}

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static ShadowPackageManager packages() {
        return shadowOf(app().getPackageManager());
    }

    /** An installed app whose activity takes the given action, for the given scheme or MIME type. */
    private static void installApp(String packageName, String activity, String action, String scheme, String mimeType) {
        ShadowPackageManager packages = packages();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        packages.installPackage(info);
        ComponentName component = new ComponentName(packageName, activity);
        ActivityInfo activityInfo = new ActivityInfo();
        activityInfo.name = activity;
        activityInfo.packageName = packageName;
        activityInfo.exported = true;
        packages.addOrUpdateActivity(activityInfo);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            if (scheme != null) filter.addDataScheme(scheme);
            if (mimeType != null) filter.addDataType(mimeType);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalArgumentException(e);
        }
        packages.addIntentFilterForActivity(component, filter);
    }

    /** The store app, which opens market:// links. */
    public static void storeApp() {
        installApp("com.android.vending", "com.android.vending.AssetBrowserActivity", Intent.ACTION_VIEW, "market", null);
    }

    /** The Facebook and Instagram apps, which take story intents for images and videos. */
    public static void storyApps() {
        installApp("com.facebook.katana", "com.facebook.katana.ComposerActivity", "com.facebook.stories.ADD_TO_STORY", null, "*/*");
        installApp("com.instagram.android", "com.instagram.android.StoryShareActivity", "com.instagram.share.ADD_TO_STORY", null, "*/*");
    }

    /**
     * The Messenger app: its platform activity and its two platform providers (MessengerProvider). The
     * Facebook SDK reads the apps' versions when it starts, so this comes before startProviders().
     */
    public static void messengerApp() {
        installApp(MESSENGER, "com.facebook.orca.PlatformActivity", "com.facebook.platform.PLATFORM_ACTIVITY", null, null);
        for (String authority : new String[] {"com.facebook.orca.provider.MessengerPlatformProvider", "com.facebook.orca.provider.PlatformProvider"}) {
            ProviderInfo provider = new ProviderInfo();
            provider.packageName = MESSENGER;
            provider.name = authority;
            provider.authority = authority;
            provider.exported = true;
            packages().addOrUpdateProvider(provider);
            Robolectric.buildContentProvider(MessengerProvider.class).create(provider);
        }
    }

    /** A service of the given package that binding the given action reaches. */
    private static void boundService(String packageName, String action, String service, IBinder binder) {
        Intent bind = new Intent(action).setPackage(packageName);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(packageName, service), binder);
    }

    /** Play services' ad-id service (with the store app that the ad-id client checks for); returns its id. */
    public static String adIdService() {
        storeApp();
        AdIdService service = new AdIdService();
        boundService("com.google.android.gms", "com.google.android.gms.ads.identifier.service.START",
                "com.google.android.gms.ads.identifier.service.AdvertisingIdService", service);
        return service.id;
    }

    /** Play services' sign-in service, which the Google sign-in client binds. */
    public static void signInService() {
        boundService("com.google.android.gms", "com.google.android.gms.auth.api.signin.service.START",
                "com.google.android.gms.auth.api.signin.service.SignInService", new SignInService());
    }

    /** The store app with its in-app review service. */
    public static void reviewService() {
        storeApp();
        boundService("com.android.vending", "com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE",
                "com.google.android.finsky.inappreviewservice.InAppReviewService", new ReviewService(app()));
    }

    /** A Google account on the device. */
    public static void googleAccount(String name) {
        shadowOf(AccountManager.get(app())).addAccount(new Account(name, "com.google"));
    }

    /** The app's signing certificate, as the package manager reports it. */
    public static void signer(byte[] certificate) {
        PackageInfo info = packages().getInternalMutablePackageInfo(app().getPackageName());
        info.signatures = new Signature[] {new Signature(certificate)};
    }

    /** Starts the app's manifest providers, as the system does when the app's process starts. */
    public static void startProviders() throws Exception {
        PackageInfo info = app().getPackageManager().getPackageInfo(app().getPackageName(), PackageManager.GET_PROVIDERS);
        for (ProviderInfo provider : info.providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
    }

    /** Play's in-app review service cannot be bound on this device. */
    public static void noReviewService() {
        shadowOf(app()).declareActionUnbindable("com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE");
    }
}
