/*
 * Client side of a Binder interface with eight calls: Stub.asInterface returns the local object
 * registered under DESCRIPTOR, or else a Proxy around the binder. Each Proxy method obtains a
 * request parcel and a reply parcel, writes the interface token and then its arguments in
 * declaration order, and transacts with a fixed code. It then rethrows any remote exception,
 * decodes the reply int and recycles both parcels in finally. _Parcel puts a null flag or a count
 * ahead of Parcelable arguments and lists, and the receiving side has to read every field back in
 * the same order.
 */
package customtabs;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.customtabs.ICustomTabsCallback;

import java.util.List;

/**
 * Binder interface of the custom tabs service; the proxy writes each call
 * into a parcel and reads back the reply.
 */
public interface ICustomTabsService extends IInterface {
    /**
     * Interface descriptor written as the token of every transaction.
     */
    String DESCRIPTOR = "android$support$customtabs$ICustomTabsService".replace('$', '.');

    boolean newSession(ICustomTabsCallback callback) throws RemoteException;

    boolean warmup(long value) throws RemoteException;

    boolean mayLaunchUrl(ICustomTabsCallback callback, Uri uri,
                         Bundle extras, List<Bundle> bundles) throws RemoteException;

    /**
     * Unlike the other calls, this returns the raw reply int rather than a boolean.
     */
    int postMessage(
            ICustomTabsCallback callback,
            String text,
            Bundle extras) throws RemoteException;

    boolean newSessionWithExtras(ICustomTabsCallback callback, Bundle extras) throws RemoteException;

    boolean requestPostMessageChannelWithExtras(ICustomTabsCallback callback, Uri uri, Bundle extras)
            throws RemoteException;

    boolean requestPostMessageChannel(ICustomTabsCallback callback, Uri uri)
            throws RemoteException;

    boolean validateRelationship(
            ICustomTabsCallback callback, int value, Uri uri, Bundle extras)
            throws RemoteException;

    /**
     * Implementation of {@link ICustomTabsService} interface.
     */
    abstract class Stub extends Binder implements ICustomTabsService {
        /**
         * Cast an {@link IBinder} to {@link ICustomTabsService} interface if possible.
         *
         * @param binder {@link IBinder} to cast.
         * @return       Instance of {@link ICustomTabsService} interface.
         */
        public static ICustomTabsService asInterface(IBinder binder) {
            // A null binder yields null, not a proxy, so callers must check the result.
            if (binder == null) return null;
            // This is non-null only when the binder is a local object with this descriptor
            // attached, which lets in-process calls skip parceling; otherwise a Proxy marshals
            // every call.
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            // The instanceof test guards the cast, so a local object of another type under this
            // descriptor still gets a Proxy.
            return (iInterface != null && iInterface instanceof ICustomTabsService)
                    ? (ICustomTabsService) iInterface
                    : new Proxy(binder);
        }

        /**
         * {@link ICustomTabsService} implementation that handles the communication
         * with the given {@link IBinder} using Binder calls.
         */
        private static class Proxy implements ICustomTabsService {

            /**
             * The only link to the service: every transact goes through it, and asBinder returns
             * it unchanged.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            /**
             * Transaction 7. Codes in use: 2 warmup, 3 newSession, 4 mayLaunchUrl, 7
             * requestPostMessageChannel, 8 postMessage, 9 validateRelationship, 10
             * newSessionWithExtras, 11 requestPostMessageChannelWithExtras.
             */
            @Override
            public boolean requestPostMessageChannel(ICustomTabsCallback callback, Uri uri)
                    throws RemoteException {
                // Pooled parcels, request then reply; the finally block returns both even when
                // transact or readException throws.
                Parcel parcel1 = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel1.writeInterfaceToken(DESCRIPTOR);
                    // Sends the callback's binder, or a null binder when callback is null, so the
                    // service can call back on it.
                    parcel1.writeStrongInterface(callback);
                    _Parcel.writeTypedObject(parcel1, uri, 0);
                    // Flags 0 make this a blocking two-way call that returns once the service has
                    // written the reply.
                    mRemote.transact(7, parcel1, parcel2, 0);
                    // Reads the reply's status header first; if the service threw, the exception
                    // is rethrown here and no result is read.
                    parcel2.readException();
                    // Any nonzero reply int counts as true.
                    return parcel2.readInt() != 0;
                } finally {
                    // The result has already been read, so recycling here loses nothing; neither
                    // parcel may be used afterwards.
                    parcel2.recycle();
                    parcel1.recycle();
                }
            }

            @Override
            public boolean validateRelationship(
                    ICustomTabsCallback callback, int value, Uri uri, Bundle extras)
                    throws RemoteException {
                Parcel parcel1 = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel1.writeInterfaceToken(DESCRIPTOR);
                    parcel1.writeStrongInterface(callback);
                    // The int goes between callback and uri, and the service reads the fields in
                    // this exact order.
                    parcel1.writeInt(value);
                    _Parcel.writeTypedObject(parcel1, uri, 0);
                    _Parcel.writeTypedObject(parcel1, extras, 0);
                    mRemote.transact(9, parcel1, parcel2, 0);
                    parcel2.readException();
                    return parcel2.readInt() != 0;
                } finally {
                    parcel2.recycle();
                    parcel1.recycle();
                }
            }

            @Override
            public boolean requestPostMessageChannelWithExtras(
                    ICustomTabsCallback callback, Uri uri, Bundle extras) throws RemoteException {
                Parcel parcel1 = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel1.writeInterfaceToken(DESCRIPTOR);
                    parcel1.writeStrongInterface(callback);
                    _Parcel.writeTypedObject(parcel1, uri, 0);
                    _Parcel.writeTypedObject(parcel1, extras, 0);
                    // Same layout as transaction 7, plus the extras flag and bundle.
                    mRemote.transact(11, parcel1, parcel2, 0);
                    parcel2.readException();
                    return parcel2.readInt() != 0;
                } finally {
                    parcel2.recycle();
                    parcel1.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder, so passing this proxy into a parcel sends the
                // original service binder.
                return mRemote;
            }

            @Override
            public int postMessage(
                    ICustomTabsCallback callback, String text, Bundle extras)
                    throws RemoteException {
                Parcel parcel1 = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel1.writeInterfaceToken(DESCRIPTOR);
                    parcel1.writeStrongInterface(callback);
                    // writeString accepts null and encodes it as a null string.
                    parcel1.writeString(text);
                    _Parcel.writeTypedObject(parcel1, extras, 0);
                    mRemote.transact(8, parcel1, parcel2, 0);
                    parcel2.readException();
                    return parcel2.readInt();
                } finally {
                    parcel2.recycle();
                    parcel1.recycle();
                }
            }

            @Override
            public boolean newSessionWithExtras(
                    ICustomTabsCallback callback, Bundle extras)
                    throws RemoteException {
                Parcel parcel1 = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel1.writeInterfaceToken(DESCRIPTOR);
                    parcel1.writeStrongInterface(callback);
                    // Extras come straight after the callback, with a 0 flag when null.
                    _Parcel.writeTypedObject(parcel1, extras, 0);
                    mRemote.transact(10, parcel1, parcel2, 0);
                    parcel2.readException();
                    return parcel2.readInt() != 0;
                } finally {
                    parcel2.recycle();
                    parcel1.recycle();
                }
            }

            @Override
            public boolean mayLaunchUrl(
                    ICustomTabsCallback callback, Uri uri,
                    Bundle extras, List<Bundle> bundles) throws RemoteException {
                Parcel parcel1 = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel1.writeInterfaceToken(DESCRIPTOR);
                    parcel1.writeStrongInterface(callback);
                    _Parcel.writeTypedObject(parcel1, uri, 0);
                    _Parcel.writeTypedObject(parcel1, extras, 0);
                    // Written after uri and extras; a list of two bundles becomes 2, 1, <bundle>,
                    // 1, <bundle>, and a null list becomes just -1.
                    _Parcel.writeTypedList(parcel1, bundles, 0);
                    mRemote.transact(4, parcel1, parcel2, 0);
                    parcel2.readException();
                    return parcel2.readInt() != 0;
                } finally {
                    parcel2.recycle();
                    parcel1.recycle();
                }
            }

            @Override
            public boolean warmup(long value) throws RemoteException {
                Parcel parcel1 = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel1.writeInterfaceToken(DESCRIPTOR);
                    // The only call without a callback: it sends just the token and the long.
                    parcel1.writeLong(value);
                    mRemote.transact(2, parcel1, parcel2, 0);
                    parcel2.readException();
                    return parcel2.readInt() != 0;
                } finally {
                    parcel2.recycle();
                    parcel1.recycle();
                }
            }

            @Override
            public boolean newSession(ICustomTabsCallback callback) throws RemoteException {
                Parcel parcel1 = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel1.writeInterfaceToken(DESCRIPTOR);
                    parcel1.writeStrongInterface(callback);
                    // Carries only the token and the callback.
                    mRemote.transact(3, parcel1, parcel2, 0);
                    parcel2.readException();
                    return parcel2.readInt() != 0;
                } finally {
                    parcel2.recycle();
                    parcel1.recycle();
                }
            }
        }
    }

    /**
     * Static writers that the Proxy uses for nullable Parcelable values.
     */
    class _Parcel {

        // Writes -1 for a null list, else the size followed by each element.
        private static <T extends Parcelable> void writeTypedList(
                Parcel dest, List<T> list, int flags) {
            if (list == null) {
                dest.writeInt(-1);
                return;
            }

            int size = list.size();
            dest.writeInt(size);
            for (int i = 0; i < size; ++i) {
                // Each element keeps its own flag, so [b, null] is written as 2, 1, <b>, 0.
                writeTypedObject(dest, list.get(i), flags);
            }
        }

        // Writes a presence flag (1 or 0) before the object itself.
        private static <T extends Parcelable> void writeTypedObject(
                Parcel dest, T value, int flags) {
            if (value != null) {
                dest.writeInt(1);
                // flags pass through to writeToParcel; every call in this file passes 0.
                value.writeToParcel(dest, flags);
            } else {
                dest.writeInt(0);
            }
        }
    }
}
