/*
 * Tests ICustomTabsService.Stub.asInterface and its proxy against in-process Binders. Remote plays
 * the service: it reads the parcel back in the exact order the proxy must write it, and records
 * the transaction code and the values it read. Its fail flag makes it answer with an exception, so
 * the test can check that the proxy rethrows it.
 */
package customtabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ICustomTabsServiceTest {

    /** A remote service: it records what each transaction carried and answers with a result or an exception. */
    private static class Remote extends Binder {
        /**
         * The transaction code of the last call.
         */
        int code;
        Object[] read;
        /**
         * When set, the next reply carries an IllegalStateException instead of a result.
         */
        boolean fail;

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            this.code = code;
            // Throws unless the parcel starts with the service's descriptor, so a proxy that omits
            // it fails here.
            data.enforceInterface(ICustomTabsService.DESCRIPTOR);
            // Parcels carry no field names, so the read order is the contract: callback binder,
            // the int argument, a presence flag of 1, the Uri, another flag of 1, then the Bundle,
            // of which only "k" is kept.
            read = new Object[]{data.readStrongBinder(), data.readInt(), data.readInt(), Uri.CREATOR.createFromParcel(data),
                    data.readInt(), Bundle.CREATOR.createFromParcel(data).getString("k")};
            if (fail) {
                reply.writeException(new IllegalStateException("refused"));
            } else {
                reply.writeNoException();
                // A nonzero int, here 5, reaches the caller as true, as the test's assertTrue
                // shows.
                reply.writeInt(5);
            }
            return true;
        }
    }

    @Test
    public void asInterfaceGivesNullTheLocalServiceOrAProxy() {
        assertNull(ICustomTabsService.Stub.asInterface(null));

        Binder local = new Binder();
        ICustomTabsService service = (ICustomTabsService) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{ICustomTabsService.class}, (p, m, a) -> local);
        // With an interface attached under this descriptor, queryLocalInterface finds service, and
        // asInterface returns it without wrapping.
        local.attachInterface(service, ICustomTabsService.DESCRIPTOR);
        assertSame(service, ICustomTabsService.Stub.asInterface(local));

        Remote remote = new Remote();
        // Remote has nothing attached, so asInterface wraps it in a proxy whose asBinder is the
        // remote itself.
        assertSame(remote, ICustomTabsService.Stub.asInterface(remote).asBinder());
    }

    @Test
    public void theProxyWritesTheDescriptorAndArgumentsInOrderAndRethrowsTheReplysException() throws Exception {
        Remote remote = new Remote();
        ICustomTabsService proxy = ICustomTabsService.Stub.asInterface(remote);
        Bundle extras = new Bundle();
        extras.putString("k", "v");
        assertTrue(proxy.validateRelationship(null, 7, Uri.parse("https://example.org/"), extras));
        // The test expects validateRelationship to go out as transaction code 9.
        assertEquals(9, remote.code);
        assertEquals(Arrays.asList(null, 7, 1, Uri.parse("https://example.org/"), 1, "v"), Arrays.asList(remote.read));

        remote.fail = true;
        try {
            proxy.validateRelationship(null, 7, Uri.parse("https://example.org/"), extras);
            fail();
        } catch (IllegalStateException e) {
            // The exception written into the reply comes back from the proxy with the same type
            // and message.
            assertEquals("refused", e.getMessage());
        }
    }
}
