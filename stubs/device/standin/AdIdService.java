/*
 * Stand-in for Play services' advertising-id service: the binder that the ad-id client reaches
 * through its bound-service intent. It answers the client's calls (the id; whether ad tracking is
 * limited, never) on the interface the client names. The id is made once per device.
 */
package standin;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.UUID;

public class AdIdService extends Binder {
    static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    private static final int GET_ID = 1;
    private static final int IS_LIMIT_AD_TRACKING_ENABLED = 2;

    final String id = UUID.randomUUID().toString();

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != GET_ID && code != IS_LIMIT_AD_TRACKING_ENABLED) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        reply.writeNoException();
        if (code == GET_ID) {
            reply.writeString(id);
        } else {
            reply.writeInt(0);
        }
        return true;
    }
}
