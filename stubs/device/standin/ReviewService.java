/*
 * Stand-in for the store app's in-app review service, which the review client binds through its
 * bound-service intent: a binder on the review service interface that answers the review request
 * on the request's callback with a bundle holding confirmation_intent, a PendingIntent for the
 * store's review screen (here the store app's page of the requesting app).
 */
package standin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public class ReviewService extends Binder {
    static final String DESCRIPTOR = "com.google.android.play.core.inappreview.protocol.IInAppReviewService";
    static final String CALLBACK = "com.google.android.play.core.inappreview.protocol.IInAppReviewServiceCallback";
    private static final int REQUEST_IN_APP_REVIEW = 2;
    private static final int ON_GET_LAUNCH_REVIEW_FLOW_INFO = 2;

    private final Context context;

    public ReviewService(Context context) {
        this.context = context;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != REQUEST_IN_APP_REVIEW) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        String packageName = data.readString();
        if (data.readInt() != 0) {
            Bundle.CREATOR.createFromParcel(data); // the client's version, not needed here
        }
        IBinder callback = data.readStrongBinder();

        Intent screen = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)).setPackage("com.android.vending");
        Bundle info = new Bundle();
        info.putParcelable("confirmation_intent", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        Parcel answer = Parcel.obtain();
        try {
            answer.writeInterfaceToken(CALLBACK);
            answer.writeInt(1);
            info.writeToParcel(answer, 0);
            callback.transact(ON_GET_LAUNCH_REVIEW_FLOW_INFO, answer, null, IBinder.FLAG_ONEWAY);
        } finally {
            answer.recycle();
        }
        return true;
    }
}
