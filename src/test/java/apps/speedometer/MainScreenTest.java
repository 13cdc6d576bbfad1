/*
 * Tests how fixes handed to the activity's location callback reach the dial, the second speed, the
 * distance, accuracy and street views, and how touches, resets, recreation, connectivity and
 * settings failures change them. Reflection reaches private state: the callback field, the dial's
 * text fields, the info views' text, a private method and a hidden constructor. Every test starts
 * with granted permissions and km/h, m/s and metre units, and the app's clock advances when the
 * main looper is idled, so the elapsed times behind speeds and averages equal the idled seconds.
 */
package apps.speedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.material.R.id;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * The main screen from location fixes. Play services is not here: the tests hand the fixes to the
 * callback that the activity registers. The app's classes are instrumented so that their clock is
 * Robolectric's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "apps.speedometer")
public class MainScreenTest {

    /**
     * The controller recreates and tears down the screen; activity holds its current instance and
     * must be read again after a recreate.
     */
    private ActivityController<SpeedometerActivity> controller;
    private SpeedometerActivity activity;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The units are written before launch so the screen reads km/h first, m/s second and
        // metres for distance and accuracy.
        prefs().edit().putString("unit_of_speed1", "1").putString("unit_of_speed2", "4")
                .putString("unit_of_distance", "1").putString("unit_of_accuracy", "1").apply();
        launch();
    }

    @After
    public void closeTheScreen() {
        close(controller);
    }

    /** A closed screen lets its snackbar go, so that the next test's snackbars show. */
    static void close(ActivityController<SpeedometerActivity> controller) {
        controller.pause().stop().destroy();
        idle(1);
    }

    private void launch() {
        controller = Robolectric.buildActivity(SpeedometerActivity.class).setup();
        activity = controller.get();
        idle(1);
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Walks up from the runtime class so fields declared in a superclass are found too; the first
     * class declaring the name wins, and a name found nowhere throws.
     */
    static Object read(Object object, String name) throws Exception {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(object);
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * A negative speed leaves the location without a speed, so the activity derives one from the
     * previous fix; accuracy 4.6 m shows rounded as 5m.
     */
    static Location fix(double latitude, float speed) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(10);
        if (speed >= 0) {
            location.setSpeed(speed);
        }
        location.setAccuracy(4.6f);
        return location;
    }

    private void send(Location location) throws Exception {
        send(activity, location);
    }

    /**
     * Calls the private callback the activity registered, as Play services would, with a
     * single-location result.
     */
    static void send(SpeedometerActivity activity, Location location) throws Exception {
        ((LocationCallback) read(activity, "locationCallback")).onLocationResult(
                LocationResult.create(Collections.singletonList(location)));
    }

    /**
     * LocationAvailability has no public constructor, so one is built by reflection from a status
     * code and the availability flag.
     */
    private void availability(boolean available) throws Exception {
        Constructor<LocationAvailability> c = LocationAvailability.class.getDeclaredConstructor(int.class, boolean.class);
        c.setAccessible(true);
        ((LocationCallback) read(activity, "locationCallback")).onLocationAvailability(c.newInstance(available ? 0 : 1000, available));
    }

    /**
     * Advances Robolectric's clock, which the instrumented app classes read, and runs whatever
     * falls due.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private Object dial(String field) throws Exception {
        return read(activity.findViewById(R.id.speedometer), field);
    }

    private String info(int viewId) throws Exception {
        return (String) read(activity.findViewById(viewId), "text");
    }

    private String text(int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    /**
     * Idles first so a newly made snackbar is attached; the coordinator's last child is the
     * newest, and null means none was shown.
     */
    static String snackbar(SpeedometerActivity activity) {
        idle(1);
        ViewGroup coordinator = activity.findViewById(R.id.snackbar_coordinator);
        View last = coordinator.getChildAt(coordinator.getChildCount() - 1);
        return last == null ? null : ((TextView) last.findViewById(id.snackbar_text)).getText().toString();
    }

    /**
     * Gives the active network the internet capability, which the screen treats as being online.
     */
    static void online() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);
    }

    /**
     * Touches the centre of the small circle as read from the dial. The 100 ms idle spaces this
     * tap from the previous one, and for a long press a second passes between down and up.
     */
    private void touchSmallCircle(boolean longPress) throws Exception {
        View dial = activity.findViewById(R.id.speedometer);
        float x = (Float) dial("avgCenterX");
        float y = (Float) dial("avgCenterY");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        long t = SystemClock.uptimeMillis();
        dial.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (longPress) {
            idle(1);
        }
        dial.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void aFixShowsItsSpeedOnTheDialInBothUnitsAndItsAccuracy() throws Exception {
        send(fix(0, 10f));
        // Two seconds let the arrow settle. The arc starts at -157.5 degrees for 0 and spans 247.5
        // degrees up to 220 km/h, so 36 km/h gives 1.125 * 36 - 157.5 = -117 degrees.
        idle(2);
        assertEquals("36", dial("speedText"));
        assertEquals(247.5f / 220 * 36 - 157.5f, activity.findViewById(R.id.arrow).getRotation(), 0.01f);
        assertEquals("10", text(R.id.second_speed));
        assertEquals("5m", info(R.id.accuracy));

        // above the dial's maximum (220 km/h) the arrow rests at the end of the arc
        send(fix(0, 100f));
        idle(2);
        // 100 m/s is 360 km/h; the text is not capped even though the arrow is.
        assertEquals("360", dial("speedText"));
        assertEquals(90f, activity.findViewById(R.id.arrow).getRotation(), 0.01f);

        // the accuracy setting adds a decimal
        prefs().edit().putBoolean("accuracy", true).apply();
        // The setting applies to the next fix without relaunching: 12.345 m/s shows as 44.4 km/h
        // and 12.3 m/s.
        send(fix(0, 12.345f));
        assertEquals("44.4", dial("speedText"));
        assertEquals("12.3", text(R.id.second_speed));
    }

    @Test
    public void aFixWithoutSpeedTakesDistanceOverTimeFromThePreviousFix() throws Exception {
        Location first = fix(0, -1);
        send(first);
        // lastTime is the instrumented clock's reading at the fix, so the ten idled seconds are
        // the elapsed time.
        long before = (Long) read(activity, "lastTime");
        idle(10);
        Location second = fix(0.001, -1);
        send(second);
        double seconds = ((Long) read(activity, "lastTime") - before) / 1000d;
        // 0.001 degree of latitude is about 111 m, so over 10 s the shown speed is about 40 km/h.
        long expected = Math.round(second.distanceTo(first) / seconds * 3.6);
        assertEquals(String.valueOf(expected), dial("speedText"));
    }

    @Test
    public void maxFollowsTheFastestFixAndTheAverageRunsFromTheSecondFix() throws Exception {
        send(fix(0, 5f));
        idle(10);
        send(fix(0.001, 20f));
        // 20 m/s is 72 km/h; with only two fixes the average is still a dash.
        assertEquals("72", dial("maxText"));
        assertEquals("\u2212", dial("avgText"));
        idle(10);
        Location third = fix(0.002, 10f);
        send(third);
        assertEquals("72", dial("maxText"));
        // The average covers the stretch from the second fix to the third, about 111 m in 10 s or
        // about 40 km/h, while the maximum stays 72.
        assertEquals(String.valueOf(Math.round(third.distanceTo(fix(0.001, 0)) / 10.0 * 3.6)), dial("avgText"));

        // a double tap on the small circle switches to the average; a long press resets the one shown
        touchSmallCircle(false);
        touchSmallCircle(false);
        assertTrue((Boolean) dial("showAverage"));
        touchSmallCircle(true);
        // Resetting the average clears it to a dash and sets startTime to -1, leaving the maximum
        // as it was.
        assertEquals("\u2212", dial("avgText"));
        assertEquals("72", dial("maxText"));
        assertEquals(-1L, read(activity, "startTime"));

        // A second of idle separates the long press from the next double tap.
        idle(1);
        touchSmallCircle(false);
        touchSmallCircle(false);
        assertFalse((Boolean) dial("showAverage"));
        touchSmallCircle(true);
        // With the maximum shown, the long press resets it to 0.
        assertEquals("0", dial("maxText"));
    }

    @Test
    public void distanceAddsUpSwitchesUnitsByItselfOrByATapAndResets() throws Exception {
        Location start = fix(0, 1f);
        send(start);
        Location next = fix(0.002, 1f);
        send(next);
        // 0.002 degree is about 221 m, under 1000, so it shows in metres.
        long metres = Math.round(next.distanceTo(start));
        assertEquals(metres + "m", info(R.id.distance));

        // past 1000 m the large unit comes by itself, and a reset goes back to the small one
        send(fix(0.012, 1f));
        assertTrue(info(R.id.distance).endsWith("km"));
        View distance = activity.findViewById(R.id.distance);
        // The long click returns true when it resets a distance and false when there is nothing to
        // reset.
        assertTrue(distance.performLongClick());
        assertEquals("0m", info(R.id.distance));
        assertFalse(distance.performLongClick());

        // The reset keeps the last position, so the next stretch is measured from latitude 0.012
        // to 0.011, about 111 m.
        Location near = fix(0.011, 1f);
        send(near);
        String small = Math.round(near.distanceTo(fix(0.012, 1f))) + "m";
        assertEquals(small, info(R.id.distance));
        distance.performClick();
        // A tap shows the same stretch in the large unit with one decimal, 0.1km, and another tap
        // switches back.
        assertEquals("0.1km", info(R.id.distance));
        distance.performClick();
        assertEquals(small, info(R.id.distance));
    }

    @Test
    public void distanceIsKeptAcrossRecreationAndWithSaveDistanceAcrossRestarts() throws Exception {
        send(fix(0, 30f));
        send(fix(0.001, 20f));
        String shown = info(R.id.distance);
        // The total survives recreation without any setting.
        controller.recreate();
        activity = controller.get();
        assertEquals(shown, info(R.id.distance));

        prefs().edit().putBoolean("save_distance", true).apply();
        controller.pause().stop().destroy();
        // With save_distance on, the total also survives a full destroy and relaunch; with it off,
        // the relaunched screen shows no distance.
        launch();
        assertEquals(shown, info(R.id.distance));
        prefs().edit().putBoolean("save_distance", false).apply();
        controller.pause().stop().destroy();
        launch();
        assertEquals("\u2212 m", info(R.id.distance));
    }

    @Test
    @Config(shadows = StreetGeocoder.class)
    public void theStreetComesFromTheGeocoderAndOfflineShowsADash() throws Exception {
        // The screen starts offline, so the no-internet snackbar appears, and its action opens the
        // connectivity panel.
        assertEquals(activity.getString(R.string.msg_no_internet), snackbar(activity));
        activity.findViewById(R.id.snackbar_coordinator).findViewById(id.snackbar_action).performClick();
        assertEquals(Settings.Panel.ACTION_INTERNET_CONNECTIVITY, shadowOf(activity).getNextStartedActivity().getAction());
        online();
        send(fix(0, 1f));
        // Online, the geocoder's street reaches the view and tapping it starts nothing.
        awaitStreet("Harbour Road");
        activity.findViewById(R.id.street).performClick();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // Capabilities without internet count as offline: the street shows a dash and a tap opens
        // the panel.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        send(fix(0, 1f));
        awaitStreet("\u2212");
        activity.findViewById(R.id.street).performClick();
        assertEquals(Settings.Panel.ACTION_INTERNET_CONNECTIVITY, shadowOf(activity).getNextStartedActivity().getAction());

        // the lookups of many fixes share one thread
        int threads = Thread.getAllStackTraces().size();
        for (int i = 0; i < 10; i++) {
            send(fix(0, 1f));
        }
        // Ten more fixes must add fewer than five threads, which fails if each lookup starts its
        // own.
        assertTrue(Thread.getAllStackTraces().size() < threads + 5);
    }

    /**
     * The lookup runs off the main thread, so the wait sleeps for real and idles the main looper
     * to apply the posted result, for up to 200 rounds of 10 ms.
     */
    private void awaitStreet(String street) throws Exception {
        for (int i = 0; i < 200 && !street.equals(info(R.id.street)); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(street, info(R.id.street));
    }

    /** The geocoder's backend, which the host provides. */
    @Implements(Geocoder.class)
    public static class StreetGeocoder {
        /**
         * Returns one address with a fixed thoroughfare for any coordinates.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.ROOT);
            address.setThoroughfare("Harbour Road");
            return Collections.singletonList(address);
        }
    }

    @Test
    public void unavailableLocationResetsTheViewsAndEachChangeIsToldInASnackbar() throws Exception {
        online();
        send(fix(0, 10f));
        availability(false);
        // Losing availability shows a snackbar and puts the arrow back at the start of the arc and
        // every view back to a dash.
        assertEquals(activity.getString(R.string.msg_location_unavailable), snackbar(activity));
        View arrow = activity.findViewById(R.id.arrow);
        assertEquals(-157.5f, arrow.getRotation(), 0.01f);
        assertEquals("\u2212", dial("speedText"));
        assertEquals("\u2212", text(R.id.second_speed));
        assertEquals("\u2212 m", info(R.id.distance));
        assertEquals("\u2212 m", info(R.id.accuracy));
        assertEquals("\u2212", info(R.id.street));

        availability(true);
        assertEquals(activity.getString(R.string.msg_location_available), snackbar(activity));
        // Once location is back, the speed reads 0 until the next fix.
        assertEquals("0", dial("speedText"));

        // the same speed as before the loss moves the arrow again
        send(fix(0, 10f));
        // Two seconds let the arrow reach -117 degrees again.
        idle(2);
        assertEquals(247.5f / 220 * 36 - 157.5f, arrow.getRotation(), 0.01f);
    }

    @Test
    public void aResolvableSettingsFailureShowsTheResolutionOnceUntilRetry() throws Exception {
        // onSettingsFailure is private, so it is called by reflection with a resolvable exception
        // carrying a pending intent.
        Method failure = SpeedometerActivity.class.getDeclaredMethod("onSettingsFailure", Exception.class);
        failure.setAccessible(true);
        PendingIntent resolution = PendingIntent.getActivity(activity, 0, new Intent("resolve"), PendingIntent.FLAG_IMMUTABLE);
        Exception resolvable = new ResolvableApiException(new Status(CommonStatusCodes.RESOLUTION_REQUIRED, null, resolution));

        failure.invoke(activity, resolvable);
        Object first = shadowOf(activity).getLastIntentSenderRequest();
        // The resolution starts with request code 1, and a second failure while it is pending does
        // not start another.
        assertEquals(1, ((ShadowActivity.IntentSenderRequest) first).requestCode);
        failure.invoke(activity, resolvable);
        assertSame(first, shadowOf(activity).getLastIntentSenderRequest());

        // cancelled: the snackbar's retry arms the prompt again
        activity.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.msg_location_permission_denied), snackbar(activity));
        activity.findViewById(R.id.snackbar_coordinator).findViewById(id.snackbar_action).performClick();
        failure.invoke(activity, resolvable);
        assertNotSame(first, shadowOf(activity).getLastIntentSenderRequest());
    }
}
