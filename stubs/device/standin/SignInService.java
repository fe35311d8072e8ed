/*
 * Stand-in for Play services' sign-in service, which the sign-in client binds through its
 * bound-service intent. As Play services does, the bound binder is a service broker that hands the
 * client the sign-in service: a binder on the interface the client names, answering only what the
 * app calls. Sign-out completes with success; silent sign-in, which reaches the service only when
 * no kept account serves, answers SIGN_IN_REQUIRED.
 */
package standin;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.FallbackServiceBroker;
import com.google.android.gms.common.internal.GetServiceRequest;
import com.google.android.gms.common.internal.IGmsCallbacks;

public class SignInService extends FallbackServiceBroker {
    static final String DESCRIPTOR = "com.google.android.gms.auth.api.signin.internal.ISignInService";
    static final String CALLBACKS = "com.google.android.gms.auth.api.signin.internal.ISignInCallbacks";
    /** Calls of the service, and the callbacks that answer them, share these codes. */
    private static final int SILENT_SIGN_IN = 101;
    private static final int SIGN_OUT = 102;

    private final Binder service = new Binder(DESCRIPTOR) {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != SILENT_SIGN_IN && code != SIGN_OUT) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            IBinder callbacks = data.readStrongBinder();
            Parcel answer = Parcel.obtain();
            Parcel answered = Parcel.obtain();
            try {
                answer.writeInterfaceToken(CALLBACKS);
                if (code == SILENT_SIGN_IN) {
                    answer.writeInt(0); // no account
                }
                answer.writeInt(1);
                Status status = code == SIGN_OUT ? Status.RESULT_SUCCESS : new Status(CommonStatusCodes.SIGN_IN_REQUIRED);
                status.writeToParcel(answer, 0);
                callbacks.transact(code, answer, answered, 0);
            } finally {
                answer.recycle();
                answered.recycle();
            }
            reply.writeNoException();
            return true;
        }
    };

    @Override
    public void getService(IGmsCallbacks callbacks, GetServiceRequest request) throws RemoteException {
        callbacks.onPostInitComplete(ConnectionResult.SUCCESS, service, null);
    }
}
