/*
 * Runs the main speedometer screen: fused location fixes become a needle angle, speed readouts in
 * two units, accuracy, trip distance, maximum and average speed, and a street name from reverse
 * geocoding. Preferences are read in onCreate and refreshed in onSharedPreferenceChanged, and
 * onStart pushes them into the views. onResume checks location settings; on success updates start
 * on the main looper, on failure a resolution dialog may be shown, and onStop removes the updates.
 * Each fix goes through updateSpeed, which advances the shared trip state (lastLocation, distance,
 * maxSpeedMs, startTime, totalDistance) and hands the fix to a single-worker geocoder whose result
 * is posted back to the main thread. Trip state survives recreation through the saved-instance
 * bundle, and distance also survives in preferences when saving is enabled.
 */
package apps.speedometer;

import permissions.PermissionHelper;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.icu.util.LocaleData;
import android.icu.util.ULocale;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import events.SpeedEvent;
import events.SpeedEventListener;
import app.flow.AnalyticsLogger;
import app.flow.RationaleDialog;
import app.util.NetworkUtil;
import app.util.ScreenUtils;

public class SpeedometerActivity extends AppCompatActivity
        implements SpeedometerView.SpeedometerListener,
        SharedPreferences.OnSharedPreferenceChangeListener,
        GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks,
        SpeedEventListener {

    /**
     * Dial end values chosen by the 1-based "max_speed_displayed" preference, read at index value
     * minus one. The default 19 picks index 18, which is 220. The array holds 26 entries, so
     * stored values run from 1 to 26.
     */
    private static final int[] MAX_SPEED_OPTIONS = {
            30,
            40,
            50,
            60,
            70,
            80,
            90,
            100,
            110,
            120,
            130,
            140,
            150,
            160,
            170,
            180,
            190,
            200,
            220,
            240,
            260,
            280,
            300,
            330,
            360,
            390,
    };
    /**
     * Request code passed to startResolutionForResult in onSettingsFailure and matched again in
     * onActivityResult.
     */
    private static final int REQ_CHECK_LOCATION = 1;

    private FusedLocationProviderClient locationClient;
    /**
     * Built once in onCreate with high accuracy and a 500 ms interval. The same request is used to
     * check settings and to ask for updates, so the settings checked match the updates requested.
     */
    private LocationRequest locationRequest;
    /**
     * Updates are requested on the main looper, so both callbacks may touch views directly.
     */
    private LocationCallback locationCallback;

    private SpeedometerView speedometer;
    private SpeedometerArrowView arrow;
    private TextView secondSpeedText;
    private TextView secondSpeedUnit;
    private InfoView distanceView;
    private InfoView accuracyView;
    private InfoView streetView;

    private String speedUnit1;
    private String speedUnit2;
    private String distanceUnit;
    private String accuracyUnit;

    /**
     * Top of the dial in the first speed unit, taken from MAX_SPEED_OPTIONS.
     */
    private int maxSpeed;
    private int speedLimit;

    /**
     * Sweep in degrees from the rest angle -157.5 to the angle at maxSpeed. A sweep of 247.5 ends
     * at 90 when the max-speed area is shown; 315 ends at 157.5 otherwise.
     */
    private float maxAngle;
    /**
     * Last angle sent to the arrow. It starts at the rest angle that onCreate also applies to the
     * arrow, so a fix only animates when its angle differs.
     */
    private float currentAngle = -157.5f;

    private Location lastLocation = null;

    /**
     * First speed text on the dial, reused by the share action. It holds a minus sign until a fix
     * or an availability callback sets it.
     */
    private String currentSpeedText = "\u2212";

    /**
     * Trip distance in meters, kept whole by the rounding in updateSpeed.
     */
    private float distance = 0f;
    /**
     * Highest speed seen, in meters per second. It stays unconverted so a changed unit can
     * reformat it.
     */
    private float maxSpeedMs = 0f;
    private double averageSpeed = 0f;
    /**
     * Meters travelled since startTime. updateSpeed divides it by elapsed seconds to get
     * averageSpeed in m/s.
     */
    private double totalDistance = 0;
    /**
     * Wall-clock time in ms of the previous fix, used for the fallback speed when a fix carries
     * none.
     */
    private long lastTime = 0;
    /**
     * -1 means average timing has not started. updateSpeed sets it on the first fix that has a
     * predecessor, and onAverageLongPress sets it back to -1.
     */
    private long startTime = -1;

    /**
     * True only for distance codes that have both a small and a large unit.
     */
    private boolean switchableUnits;
    /**
     * Selects one-decimal display for values under 10 in updateDistanceDisplay.
     */
    private boolean decimalDistance;

    /**
     * Allows one location-settings resolution dialog. It is cleared once a dialog is shown and set
     * again on lost availability or by the retry action.
     */
    private boolean allowPermissionPrompt = true;
    private boolean saveDistance = false;
    /**
     * Which of the two switchable distance units is active. toggleDistanceUnit flips it together
     * with the unit label.
     */
    private boolean smallUnit = true;
    /**
     * Set by a tap on the distance view. It blocks automatic unit switching until the distance
     * unit preference changes.
     */
    private boolean manualOverride = false;
    private boolean showTickMarks;
    private boolean showSpeedLimit;
    private boolean showMaxSpeed;

    private PermissionHelper permissionHelper;
    private Menu optionsMenu;
    private DataClient dataClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String[] myPermissions = RationaleDialog.locationPermissions();
        permissionHelper = new PermissionHelper(this, myPermissions);

        // The theme is applied before setContentView, so the inflated layout and the attributes
        // resolved below use it.
        setTheme(ThemeColors.getThemeId(this));
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.taskDescriptionIcon, typedValue, true);
        int icon = typedValue.resourceId;
        getTheme().resolveAttribute(R.attr.taskDescriptionPrimaryColor, typedValue, true);
        int primaryColor = typedValue.data;
        // From API 28 the task description takes the icon as a resource id. Older levels need a
        // Bitmap, which drawableToBitmap renders from the drawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            NoOpHelper.noOp();
            setTaskDescription(TaskDescriptions.newTaskDescription(
                    getString(R.string.app_name),
                    icon,
                    primaryColor
            ));
        } else {
            String name = getString(R.string.app_name);
            Drawable iconDrawable = ContextCompat.getDrawable(this, icon);
            Objects.requireNonNull(iconDrawable);
            Bitmap iconBitmap = drawableToBitmap(iconDrawable);
            //noinspection deprecation
            setTaskDescription(new ActivityManager.TaskDescription(name, iconBitmap, primaryColor));
        }
        setContentView(R.layout.activity_main);

        typedValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.backgroundColorThemed, typedValue, true);
        int backgroundColor = typedValue.data;
        ViewGroup root = findViewById(R.id.root);
        root.setBackgroundColor(backgroundColor);

        Typeface tf = ResourcesCompat.getFont(this, R.font.roboto_condensed_regular);
        secondSpeedText = findViewById(R.id.second_speed);
        secondSpeedText.setTypeface(tf);
        secondSpeedUnit = findViewById(R.id.second_speed_unit);
        secondSpeedUnit.setTypeface(tf);

        arrow = findViewById(R.id.arrow);
        // Starts the arrow at the same rest angle that currentAngle holds.
        arrow.setRotation(-157.5f);

        speedometer = findViewById(R.id.speedometer);

        distanceView = findViewById(R.id.distance);
        distanceView.setOnClickListener(this::onDistanceClick);
        distanceView.setOnLongClickListener(this::onDistanceLongClick);
        accuracyView = findViewById(R.id.accuracy);
        streetView = findViewById(R.id.street);
        streetView.setOnClickListener(this::onStreetClick);

        locationClient = LocationServices.getFusedLocationProviderClient(this);
        locationRequest = new LocationRequest.Builder(LocationRequest.PRIORITY_HIGH_ACCURACY, 500).build();
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationAvailability(@NonNull LocationAvailability locationAvailability) {
                super.onLocationAvailability(locationAvailability);

                // Lost availability clears the readouts and re-arms the settings prompt. Regained
                // availability shows zeros and checks settings again.
                if (locationAvailability.isLocationAvailable()) {
                    SpeedometerActivity.this.onLocationAvailable();
                } else {
                    SpeedometerActivity.this.onLocationUnavailable();
                }
            }

            @Override
            public void onLocationResult(@NonNull LocationResult locationResult) {
                super.onLocationResult(locationResult);

                // Only the newest fix of a batch is used, and a null last location is skipped.
                Location location = locationResult.getLastLocation();

                if (location != null) {
                    updateSpeed(location);
                }
            }
        };

        // On a first launch the bundle is null, so the first getter throws and the catch leaves
        // every field at its declared default. Otherwise the trip state written by
        // onSaveInstanceState is restored.
        try {
            maxSpeedMs = savedInstanceState.getFloat("max_speed_ms", 0f);
            startTime = savedInstanceState.getLong("start_time", -1);
            totalDistance = savedInstanceState.getDouble("average_speed_distance_m", 0);
            speedometer.setShowAverageSpeed(savedInstanceState.getBoolean("show_average_speed", false));
            distance = savedInstanceState.getFloat("distance_m", 0f);
        } catch (NullPointerException ignored) {
        }

        // Lays the content out behind the status and navigation bars; onApplyInsets then pads it
        // back.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );
        // Pad the content for the system bars
        root.setOnApplyWindowInsetsListener(this::onApplyInsets);

        dataClient = Wearable.getDataClient(this);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A stored "accuracy" value of another type throws ClassCastException. The key is then
        // replaced with false, so later reads, including the one in onSharedPreferenceChanged, get
        // a boolean.
        try {
            ScreenUtils.setHighPrecision(preferences.getBoolean("accuracy", false));
        } catch (ClassCastException e) {
            preferences.edit().remove("accuracy").apply();
            preferences.edit().putBoolean("accuracy", false).apply();
            ScreenUtils.setHighPrecision(false);
        }
        // Redraws the dial with the precision just set.
        speedometer.invalidate();

        // initUnitPreferences uses ICU LocaleData, available from API 28. Locale-based unit
        // defaults are therefore written only there, and only when no first speed unit is stored
        // yet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (!preferences.contains("unit_of_speed1")) {
                initUnitPreferences(preferences);
            }
        }
        speedUnit1 = ScreenUtils.setUnit(
                ScreenUtils.UnitType.FIRST_SPEED,
                preferences.getString("unit_of_speed1", "1")
        );
        speedUnit2 = ScreenUtils.setUnit(
                ScreenUtils.UnitType.SECOND_SPEED,
                preferences.getString("unit_of_speed2", "4")
        );
        // Drops any stored "distance_v2" value; nothing in this class reads that key.
        if (preferences.contains("distance_v2")) {
            preferences.edit().remove("distance_v2").apply();
        }
        String dU = preferences.getString("unit_of_distance", "1");
        distanceUnit = ScreenUtils.setUnit(ScreenUtils.UnitType.DISTANCE, dU);
        // Distance codes "1" and "2" have a small and a large unit. Only these distances switch
        // between units automatically in updateDistanceDisplay.
        switchableUnits = dU.equals("1") || dU.equals("2");
        // smallUnit starts true here, so switchable units show no decimals until they switch to
        // the large unit. Code "4" always uses decimals.
        decimalDistance = (switchableUnits && !smallUnit) || (dU.equals("4"));
        accuracyUnit = ScreenUtils.setUnit(
                ScreenUtils.UnitType.ACCURACY,
                preferences.getString("unit_of_accuracy", "1")
        );
        maxSpeed = MAX_SPEED_OPTIONS[preferences.getInt("max_speed_displayed", 19) - 1];
        showTickMarks = preferences.getBoolean("show_intermediate_tick_marks", true);
        showSpeedLimit = preferences.getBoolean("show_speed_limit", false);
        // A speed limit string that is not a number falls back to 130.
        try {
            speedLimit = Integer.parseInt(preferences.getString("speed_limit", "130"));
        } catch (NumberFormatException e) {
            speedLimit = 130;
        }
        streetView.setVisibility(preferences.getBoolean("show_street", true) ? View.VISIBLE : View.GONE);
        showMaxSpeed = preferences.getBoolean("show_max_speed", true);
        speedometer.setTouchEnabled(showMaxSpeed);
        maxAngle = showMaxSpeed ? 247.5f : 315f;
        saveDistance = preferences.getBoolean("save_distance", false);
        // The saved distance replaces any value restored from the bundle. When the float read
        // fails, the value is read as an int.
        if (saveDistance) {
            try {
                distance = preferences.getFloat("SpeedometerActivity_distance", 0);
            } catch (ClassCastException e) {
                distance = preferences.getInt("SpeedometerActivity_distance", 0);
            }
        }
        if (preferences.getBoolean("keep_screen_on", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Registered here and unregistered in onDestroy, so changes made on the settings screen
        // still reach this activity while it is stopped.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Pads the root by the system bar insets, subtracting the action bar height from the top. It
     * also sets the snackbar container's bottom margin: 12 dp with no bottom inset, the inset
     * itself below API 29, and none from API 29. The insets are returned unchanged.
     */
    private WindowInsets onApplyInsets(View view, WindowInsets windowInsets) {
        view.setPadding(
                windowInsets.getSystemWindowInsetLeft(),
                windowInsets.getSystemWindowInsetTop() - getActionBarSize(),
                windowInsets.getSystemWindowInsetRight(),
                windowInsets.getSystemWindowInsetBottom()
        );
        CoordinatorLayout layout = findViewById(R.id.snackbar_coordinator);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout.getLayoutParams();
        if (windowInsets.getSystemWindowInsetBottom() == 0) {
            params.setMargins(params.leftMargin, 0, params.rightMargin, dpToPx(12f, this));
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            params.setMargins(params.leftMargin, 0, params.rightMargin, windowInsets.getSystemWindowInsetBottom());
        } else {
            params.setMargins(params.leftMargin, 0, params.rightMargin, 0);
        }
        layout.setLayoutParams(params);
        return windowInsets;
    }

    /**
     * Returns 0 when the theme defines no actionBarSize.
     */
    private int getActionBarSize() {
        TypedValue typedValue = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            return TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
        } else {
            return 0;
        }
    }

    /**
     * Scales by densityDpi over the 160 dpi baseline and truncates, so 12 dp at 480 dpi gives 12 *
     * 3 = 36 px.
     */
    private static int dpToPx(float dp, Context context) {
        return (int) (dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        optionsMenu = menu;

        menu.findItem(R.id.help).setVisible(!MoreAppsPrompt.hasSisterAppInstalled(this));

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each return to the foreground checks location settings again. The success callback
        // starts updates, and onStop removes them.
        checkLocationSettings();

        // The menu may not exist yet on the first resume.
        if (optionsMenu != null) {
            optionsMenu.findItem(R.id.remove_ads).setVisible(!AnalyticsLogger.isPremium());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys match the reads in onCreate, so trip state survives recreation, including the
        // recreate() in applyTheme.
        outState.putFloat("max_speed_ms", maxSpeedMs);
        outState.putLong("start_time", startTime);
        outState.putDouble("average_speed_distance_m", totalDistance);
        outState.putBoolean("show_average_speed", speedometer.isShowingAverage());
        outState.putFloat("distance_m", distance);

        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_share) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            // Builds text such as "42 " plus the first unit label. A second line with the other
            // reading is added only when the two unit labels differ.
            String speed = currentSpeedText + " " + speedUnit1;
            if (!speedUnit1.equals(speedUnit2)) {
                speed += "\n" + secondSpeedText.getText().toString()
                        + " " + secondSpeedUnit.getText().toString();
            }
            sendIntent.putExtra(Intent.EXTRA_TEXT, speed);
            AnalyticsLogger.resetState();
            startActivity(Intent.createChooser(sendIntent, getString(R.string.action_share)));

            return true;
        } else if (id == R.id.action_settings) {
            Intent intent = new Intent(this, PreferencesActivity.class);
            startActivity(intent);

            return true;
        } else if (id == R.id.remove_ads) {
            AnalyticsLogger.showPaywall(this, "from_main_toolbar");

            return true;
        } else if (id == R.id.help) {
            MoreAppsPrompt.showPromoDialog(this, false, true);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.remove_ads).setVisible(!AnalyticsLogger.isPremium());

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Turns one fix into every live readout and advances the shared trip state. lastLocation and
     * lastTime are written only at the end, so every step in between sees the previous fix.
     */
    public void updateSpeed(Location location) {
        long timeNow = System.currentTimeMillis();
        float speedMs;
        // Prefers the provider's speed. Without it, speed is distance over wall-clock time since
        // the previous fix, so 20 m in 2 s gives 10 m/s. A first fix without speed counts as 0.
        if (location.hasSpeed()) {
            speedMs = location.getSpeed();
        } else if (lastLocation != null) {
            double d = location.distanceTo(lastLocation);
            // timeTaken is in seconds
            float timeTaken = (timeNow - lastTime) / 1000f;
            speedMs = (float) (d / timeTaken);
        } else {
            speedMs = 0f;
        }

        if (speedMs > maxSpeedMs) {
            maxSpeedMs = speedMs;
        }

        // Both the text and the needle use the first speed unit, so maxSpeed must be in that unit
        // as well.
        float newSpeed = (float) ScreenUtils.convert(ScreenUtils.UnitType.FIRST_SPEED, speedMs);
        String newText = ScreenUtils.format(ScreenUtils.UnitType.FIRST_SPEED, newSpeed);
        currentSpeedText = newText;
        speedometer.setSpeedText(newText);

        // Update speedometer arrow position
        float newAngle;
        // Maps speed linearly across maxAngle from -157.5. With maxSpeed 220 and maxAngle 247.5, a
        // speed of 110 gives 123.75 - 157.5 = -33.75 degrees. At or above maxSpeed the needle pins
        // to the end of the sweep; a negative speed rests at -157.5.
        if (newSpeed >= 0 && newSpeed < maxSpeed) {
            newAngle = (maxAngle / maxSpeed) * newSpeed - 157.5f;
        } else if (newSpeed >= maxSpeed) {
            newAngle = showMaxSpeed ? 90 : 157.5f;
        } else {
            newAngle = -157.5f;
        }
        // An unchanged angle starts no new animation, so a running 1 s rotation to the same target
        // is not restarted.
        if (currentAngle != newAngle) {
            currentAngle = newAngle;
            arrow.animate().setDuration(1000).rotation(currentAngle);
        }

        // The maximum is converted from m/s on each fix, so its label follows the current first
        // unit; it is rounded to a whole number.
        double maxSpeedInUnit1 = ScreenUtils.convert(ScreenUtils.UnitType.FIRST_SPEED, maxSpeedMs);
        speedometer.setMaxText(String.valueOf(Math.round(maxSpeedInUnit1)));

        double speed2 = ScreenUtils.convert(ScreenUtils.UnitType.SECOND_SPEED, speedMs);
        secondSpeedText.setText(ScreenUtils.format(ScreenUtils.UnitType.SECOND_SPEED, (float) speed2));

        // Accuracy arrives in meters and is rounded after conversion to the accuracy unit.
        float accuracyM = location.getAccuracy();
        double accuracyU = ScreenUtils.convert(ScreenUtils.UnitType.ACCURACY, accuracyM);
        accuracyView.setText(Math.round(accuracyU) + accuracyUnit);

        if (lastLocation != null) {
            double d = location.distanceTo(lastLocation);
            // Rounds the running total to whole meters at each step. A step of 0.4 m onto 100 m
            // leaves 100, while 0.6 m gives 101.
            distance = Math.round(distance + d);
            updateDistanceDisplay();

            // The first step that has a previous fix only starts the clock, so its distance is not
            // added to totalDistance.
            if (startTime != -1) {
                totalDistance += d;
                long timeZero = timeNow - startTime;
                // timeZero is in millis, speed has to be in seconds
                double timeZeroInSeconds = timeZero / 1000d;
                // Guards the division when the fix lands in the same millisecond as the start;
                // averageSpeed then keeps its previous value. For example, 1500 m over 300 s gives
                // 5 m/s before conversion.
                if (timeZeroInSeconds > 0) {
                    averageSpeed = totalDistance / timeZeroInSeconds;
                }
                double averageSpeedDouble = ScreenUtils.convert(ScreenUtils.UnitType.FIRST_SPEED, averageSpeed);
                String s = String.valueOf(Math.round(averageSpeedDouble));
                speedometer.setAvgText(s);
            } else {
                startTime = timeNow;
            }
        }
        lastTime = timeNow;
        lastLocation = location;

        // Every fix queues a street lookup, and the executor below drops older waiting ones.
        lookupStreet(location);
    }

    /**
     * One worker and a one-slot queue with DiscardOldestPolicy. A task that arrives while one runs
     * and one waits replaces the waiting one. onDestroy shuts the executor down.
     */
    private final ExecutorService geocodeExecutor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(1), new ThreadPoolExecutor.DiscardOldestPolicy());

    @SuppressLint("StaticFieldLeak")
    private void lookupStreet(Location location) {
        Handler handler = new Handler(Looper.getMainLooper());

        // One thread runs the geocoder calls; while one runs, only the newest fix waits. The result
        // is posted back through the main-looper handler, because streetView may only be touched on
        // the main thread.
        geocodeExecutor.execute(() -> geocode(location, handler));
    }

    /**
     * Runs on the executor thread. Without a connection, or when the geocoder throws, the address
     * stays null and showStreet shows the minus sign. At most one result is requested.
     */
    private void geocode(Location location, Handler handler) {
        List<Address> address = null;

        if (NetworkUtil.hasInternetConnection(this)) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();

            try {
                Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
                //noinspection deprecation
                address = geocoder.getFromLocation(latitude, longitude, 1);
            } catch (Exception e) {
                address = null;
            }
        }

        List<Address> finalAddress = address;
        handler.post(() -> showStreet(finalAddress));
    }

    private void showStreet(List<Address> address) {
        if (address == null || address.size() <= 0) {
            streetView.setText("\u2212");
        } else {
            try {
                String street = address.get(0).getThoroughfare();
                // A result without a thoroughfare shows the minus sign instead of an empty label.
                if (street == null || street.equals("")) {
                    street = "\u2212";
                }
                streetView.setText(street);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Does nothing without location permission. The success and failure listeners are bound to
     * this activity, so Play services removes them when the activity stops.
     */
    private void checkLocationSettings() {
        if (permissionHelper.hasPermissions()) {
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

            // Check whether location settings are satisfied
            Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(this)
                    .checkLocationSettings(builder.build());
            task.addOnSuccessListener(this, this::onSettingsSatisfied);

            task.addOnFailureListener(this, this::onSettingsFailure);
        }
    }

    /**
     * The suppressed lint check cannot see the permissionHelper test below.
     */
    @SuppressLint("MissingPermission")
    private void startLocationUpdates() {
        if (permissionHelper.hasPermissions()) {
            locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
        }
    }

    private void stopLocationUpdates() {
        if (permissionHelper.hasPermissions()) {
            locationClient.removeLocationUpdates(locationCallback);
        }
    }

    private void onSettingsSatisfied(LocationSettingsResponse response) {
        startLocationUpdates();
    }

    private void onSettingsFailure(Exception e) {
        // Only resolvable failures are handled. The dialog is shown at most once until
        // allowPermissionPrompt is set again, and its outcome arrives in onActivityResult under
        // REQ_CHECK_LOCATION.
        if (e instanceof ResolvableApiException) {
            try {
                ResolvableApiException api = (ResolvableApiException) e;
                if (allowPermissionPrompt) {
                    api.startResolutionForResult(this, REQ_CHECK_LOCATION);
                    allowPermissionPrompt = false;
                }
            } catch (IntentSender.SendIntentException ignored) {
            }
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }

    @Override
    public void onScaleChanged(float scale) {
        // Sizes the second speed in pixels from the dial's scale, with 192 instead of 204 in high
        // precision. At scale 0.5 that gives 96 or 102 px, and the unit label gets 30 px.
        int size = ScreenUtils.isHighPrecision() ? 192 : 204;
        secondSpeedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale * size);
        secondSpeedUnit.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale * 60);
    }

    @Override
    public void onAverageLongPress() {
        // Sets startTime back to -1, so the next fix with a predecessor restarts the average from
        // zero. Nothing happens if timing never started.
        if (startTime != -1) {
            startTime = -1;
            averageSpeed = 0;
            totalDistance = 0;
            speedometer.setAvgText("\u2212");
            performHaptic(speedometer);
        }
    }

    @Override
    public void onMaxLongPress() {
        // The label reads "0" right away, and the next fix rebuilds the maximum from its own
        // speed.
        if (maxSpeedMs != 0f) {
            maxSpeedMs = 0f;
            speedometer.setMaxText("0");
            performHaptic(speedometer);
        }
    }

    @Override
    public void onSpeedEvent(SpeedEvent event) {
        // Without permission the rationale flow runs instead. Declining shows a snackbar whose
        // action, code 1, retries the settings check.
        if (!permissionHelper.hasPermissions()) {
            RationaleDialog.showLocationPermissionFlow(this, permissionHelper,
                    new RationaleDialog.RationaleListener() {
                        @Override
                        public void onPrimaryAction() {
                        }

                        @Override
                        public void onSecondaryAction() {
                            showSnackbar(getString(R.string.msg_location_permission_denied), Snackbar.LENGTH_LONG, 1);
                        }
                    });
            return;
        }

        MoreAppsPrompt.maybePromptMoreApps(this);
    }

    private void onDistanceClick(View view) {
        toggleDistanceUnit(true);
    }

    private boolean onDistanceLongClick(View view) {
        return resetDistance();
    }

    private void onStreetClick(View view) {
        // With a connection the tap does nothing. Without one, API 29 and up opens the
        // connectivity panel, and older levels show a snackbar.
        if (NetworkUtil.hasInternetConnection(this)) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Intent panelIntent = new Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY);
            AnalyticsLogger.resetState();
            startActivity(panelIntent);
        } else {
            showSnackbar(getString(R.string.msg_no_internet), Snackbar.LENGTH_LONG, 2);
        }
    }

    private void initUnitPreferences(SharedPreferences preferences) {
        // SI and UK measurement systems get code "1" for first speed, distance and accuracy, and
        // "4" for second speed; other systems get "2" and "5". Keys already present are left
        // alone, so stored choices are kept.
        LocaleData.MeasurementSystem system = LocaleData.getMeasurementSystem(ULocale.getDefault());
        boolean isSI = system == LocaleData.MeasurementSystem.SI || system == LocaleData.MeasurementSystem.UK;

        SharedPreferences.Editor editor = preferences.edit();

        if (!preferences.contains("unit_of_speed1")) {
            String pref = isSI ? "1" : "2";
            editor.putString("unit_of_speed1", pref);
        }
        if (!preferences.contains("unit_of_speed2")) {
            String pref = isSI ? "4" : "5";
            editor.putString("unit_of_speed2", pref);
        }
        if (!preferences.contains("unit_of_distance")) {
            String pref = isSI ? "1" : "2";
            editor.putString("unit_of_distance", pref);
        }
        if (!preferences.contains("unit_of_accuracy")) {
            String pref = isSI ? "1" : "2";
            editor.putString("unit_of_accuracy", pref);
        }

        editor.apply();
    }

    /**
     * Action 0 opens the app details settings, 1 retries the location settings check, and 2 opens
     * the connectivity panel on API 29 and up. Any other code, such as -1, shows no action button.
     */
    private void showSnackbar(String message, int duration, final int action) {
        CoordinatorLayout layout = findViewById(R.id.snackbar_coordinator);
        Snackbar snackbar = Snackbar.make(layout, message, duration);
        View snackbarView = snackbar.getView();
        snackbarView.setBackground(ContextCompat.getDrawable(this, R.drawable.shape));
        snackbar.setActionTextColor(ThemeColors.getThemeTextColor(this));
        snackbar.setTextColor(Color.WHITE);
        snackbar.setBackgroundTint(ContextCompat.getColor(this, R.color.yellow));

        if (action == 0) {
            snackbar.setAction(getString(R.string.button_settings), this::openAppSettings);
        } else if (action == 1) {
            snackbar.setAction(getString(R.string.button_settings), this::onRetryClick);
        } else if (action == 2 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            snackbar.setAction(getString(R.string.button_settings), this::onInternetSettingsClick);
        }

        snackbar.show();
    }

    private void onInternetSettingsClick(View v) {
        openInternetSettings();
    }

    private void onRetryClick(View v) {
        // Re-arms the resolution dialog before checking again; otherwise onSettingsFailure would
        // stay silent after its first dialog.
        allowPermissionPrompt = true;
        checkLocationSettings();
    }

    private void openInternetSettings() {
        // Checks the connection again at click time, since it may have returned after the snackbar
        // appeared. Below API 29 the tap does nothing.
        if (!NetworkUtil.hasInternetConnection(this)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Intent panelIntent = new Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY);
                AnalyticsLogger.resetState();
                startActivity(panelIntent);
            }
        }
    }

    private void openAppSettings(View view) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        AnalyticsLogger.resetState();
        startActivity(intent);
    }

    private void onLocationAvailable() {
        // Shows zero readouts until the next fix. The max label reads 0 while maxSpeedMs is kept,
        // and the next updateSpeed writes the stored maximum back.
        String speed = ScreenUtils.format(ScreenUtils.UnitType.FIRST_SPEED, 0);
        currentSpeedText = speed;
        speedometer.setSpeedText(speed);
        speedometer.setMaxText("0");
        secondSpeedText.setText(ScreenUtils.format(ScreenUtils.UnitType.SECOND_SPEED, 0));

        checkLocationSettings();

        showSnackbar(getString(R.string.msg_location_available), Snackbar.LENGTH_SHORT, -1);
    }

    private void onLocationUnavailable() {
        allowPermissionPrompt = true;
        currentSpeedText = "\u2212";
        speedometer.setSpeedText(currentSpeedText);
        // The running animation is cancelled first so it cannot rotate the arrow away from the
        // rest angle set next. currentAngle is reset to match, so the next fix animates from
        // there.
        arrow.animate().cancel();
        currentAngle = -157.5f;
        arrow.setRotation(currentAngle);
        secondSpeedText.setText("\u2212");
        distanceView.setText("\u2212" + " " + distanceUnit);
        accuracyView.setText("\u2212" + " " + accuracyUnit);
        streetView.setText("\u2212");

        showSnackbar(getString(R.string.msg_location_unavailable), Snackbar.LENGTH_SHORT, 1);
    }

    private void performHaptic(View view) {
        // CONFIRM exists from API 30, and older levels use VIRTUAL_KEY. FLAG_IGNORE_GLOBAL_SETTING
        // plays the feedback even when system haptics are off.
        view.performHapticFeedback(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? HapticFeedbackConstants.CONFIRM : HapticFeedbackConstants.VIRTUAL_KEY,
                HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
    }

    private boolean resetDistance() {
        // Returns false, leaving the long press unconsumed, when there is nothing to clear or no
        // fix has arrived yet.
        if (distance == 0f || lastLocation == null) {
            return false;
        }

        // When not manually overridden and smallUnit is false, the unit is toggled back after
        // clearing. That way the zero shows in the unit chosen by the automatic rule.
        distance = 0f;
        if (!manualOverride && !smallUnit) {
            toggleDistanceUnit(false);
        }
        distanceView.setText("0" + distanceUnit);

        performHaptic(distanceView);

        return true;
    }

    /**
     * Called from updateSpeed, onStart and toggleDistanceUnit. The toggle calls back into this
     * method, but after the flip smallUnit equals belowThreshold, so the nested call does not
     * toggle again and the recursion stops after one level.
     */
    private void updateDistanceDisplay() {
        if (switchableUnits) {
            // For switchable units, smallUnit is kept equal to "distance in the small unit is below
            // 1000", unless the user toggled the unit by hand. After that, automatic switching
            // stops until the distance unit preference changes.
            boolean belowThreshold = ScreenUtils.toDistanceUnit(distance) < 1000;
            // A distance of 1200 in the small unit gives belowThreshold false. With smallUnit
            // true, the unit flips to the large one, and decimalDistance becomes true below.
            if (!manualOverride && smallUnit != belowThreshold) {
                toggleDistanceUnit(false);
            }
            decimalDistance = !smallUnit;
        }
        // The local distanceUnit is the converted number. The field of the same name, reached as
        // this.distanceUnit, is the label.
        double distanceUnit = ScreenUtils.convert(ScreenUtils.UnitType.DISTANCE, distance);
        String distanceStr;
        // Truncates rather than rounds: 3.47 becomes (int) 34.7 = 34, then 3.4. From 10 on only
        // whole numbers show, so 12.9 shows 12.
        if (decimalDistance && distanceUnit < 10d) {
            distanceStr = String.valueOf((int) (distanceUnit * 10) / 10f);
        } else {
            distanceStr = String.valueOf((int) distanceUnit);
        }
        distanceView.setText(distanceStr + this.distanceUnit);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("theme")) {
            ((App) getApplication()).applyNightMode();
        }
        if (key.equals("speedometer_color")) {
            int color = Integer.parseInt(sharedPreferences.getString("speedometer_color", "1"));
            applyTheme(color);
        }
        if (key.equals("accuracy")) {
            ScreenUtils.setHighPrecision(sharedPreferences.getBoolean("accuracy", false));
            speedometer.invalidate();
        }
        if (key.equals("unit_of_speed1")) {
            speedUnit1 = ScreenUtils.setUnit(
                    ScreenUtils.UnitType.FIRST_SPEED,
                    sharedPreferences.getString("unit_of_speed1", "1")
            );
        }
        if (key.equals("unit_of_speed2")) {
            speedUnit2 = ScreenUtils.setUnit(
                    ScreenUtils.UnitType.SECOND_SPEED,
                    sharedPreferences.getString("unit_of_speed2", "4")
            );
        }
        if (key.equals("unit_of_distance")) {
            String dU = sharedPreferences.getString("unit_of_distance", "1");
            distanceUnit = ScreenUtils.setUnit(ScreenUtils.UnitType.DISTANCE, dU);
            switchableUnits = dU.equals("1") || dU.equals("2");
            decimalDistance = (switchableUnits && !smallUnit) || (dU.equals("4"));
            // Clearing manualOverride lets automatic switching resume for the new unit.
            manualOverride = false;
        }
        if (key.equals("unit_of_accuracy")) {
            accuracyUnit = ScreenUtils.setUnit(
                    ScreenUtils.UnitType.ACCURACY,
                    sharedPreferences.getString("unit_of_accuracy", "1")
            );
        }
        if (key.equals("max_speed_displayed")) {
            maxSpeed = MAX_SPEED_OPTIONS[sharedPreferences.getInt("max_speed_displayed", 19) - 1];
        }
        if (key.equals("show_intermediate_tick_marks")) {
            showTickMarks = sharedPreferences.getBoolean("show_intermediate_tick_marks", true);
        }
        if (key.equals("show_speed_limit")) {
            showSpeedLimit = sharedPreferences.getBoolean("show_speed_limit", false);
        }
        if (key.equals("speed_limit")) {
            try {
                speedLimit = Integer.parseInt(sharedPreferences.getString("speed_limit", "130"));
            } catch (NumberFormatException e) {
                speedLimit = 130;
            }
        }
        if (key.equals("show_street")) {
            streetView.setVisibility(sharedPreferences.getBoolean("show_street", true) ? View.VISIBLE : View.GONE);
        }
        if (key.equals("show_max_speed")) {
            showMaxSpeed = sharedPreferences.getBoolean("show_max_speed", true);
            speedometer.setTouchEnabled(showMaxSpeed);
            maxAngle = showMaxSpeed ? 247.5f : 315f;
        }
        if (key.equals("save_distance")) {
            // Only affects what the next onStop writes. The stored distance is not reloaded here.
            saveDistance = sharedPreferences.getBoolean("save_distance", false);
        }
        if (key.equals("keep_screen_on")) {
            if (sharedPreferences.getBoolean("keep_screen_on", true)) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    /**
     * Sends the choice to the wearable data layer and stores the theme styles. recreate() then
     * rebuilds the activity, and trip state survives through onSaveInstanceState.
     */
    private void applyTheme(int theme) {
        saveThemeConfig(theme);
        ThemeColors.setTheme(this, ThemeColors.getThemeStyle(theme));
        ThemeColors.setSettingsTheme(this, ThemeColors.getSettingsThemeStyle(theme));
        recreate();
    }

    private void saveThemeConfig(int theme) {
        // Writes the theme number under the "/config" data item path through the Wearable
        // DataClient. The returned Task is not observed.
        PutDataMapRequest request = PutDataMapRequest.create("/config");
        DataMap map = request.getDataMap();
        map.putInt("apps.r.speedometer.theme", theme);
        PutDataRequest dataRequest = request.asPutDataRequest();
        dataClient.putDataItem(dataRequest);
    }

    @Override
    protected void onStart() {
        // Pushes the current settings into the dial before onResume starts updates. A distance of
        // 0 shows a placeholder instead of "0".
        super.onStart();

        speedometer.setListener(this);
        speedometer.setTitle(speedUnit1);
        speedometer.setMaxSpeed(maxSpeed);
        speedometer.setShowDetailedTicks(showTickMarks);
        speedometer.setSpeedLimit(showSpeedLimit, speedLimit);
        secondSpeedUnit.setText(speedUnit2);

        if (distance == 0f) {
            distanceView.setText("\u2212" + " " + distanceUnit);
        } else {
            updateDistanceDisplay();
        }
        accuracyView.setText("\u2212" + " " + accuracyUnit);
        streetView.setText("\u2212");

        if (streetView.getVisibility() == View.VISIBLE) {
            checkNetwork();
        }
    }

    private void checkNetwork() {
        // Called only while the street view is visible.
        if (!NetworkUtil.hasInternetConnection(this)) {
            showSnackbar(getString(R.string.msg_no_internet), Snackbar.LENGTH_LONG, 2);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Writes a float. onCreate also accepts an int stored under this key.
        if (saveDistance) {
            PreferenceManager.getDefaultSharedPreferences(this)
                    .edit()
                    .putFloat("SpeedometerActivity_distance", distance)
                    .apply();
        }

        // Pairs with setListener in onStart.
        speedometer.clearListener();

        stopLocationUpdates();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreate. shutdown() stops new lookups from being
        // accepted.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        geocodeExecutor.shutdown();
    }

    private static Bitmap drawableToBitmap(Drawable drawable) {
        // Renders the drawable at its intrinsic size into an ARGB_8888 bitmap, used for the task
        // description below API 28.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(
                drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    private void toggleDistanceUnit(boolean manual) {
        // Automatic calls pass false and always flip. The flip asks ScreenUtils for the label of
        // the new unit system, then redraws the distance.
        if (manual) {
            // A manual toggle is ignored for units that do not switch and marks the override, so
            // updateDistanceDisplay stops switching on its own.
            if (!switchableUnits) {
                return;
            }
            manualOverride = true;
        }

        smallUnit = !smallUnit;
        distanceUnit = ScreenUtils.setUnitSystem(smallUnit);
        updateDistanceDisplay();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQ_CHECK_LOCATION:
                switch (resultCode) {
                    // RESULT_OK means the settings change was accepted. onResume, which runs after
                    // this callback, checks settings again and starts updates. A cancel shows a
                    // snackbar with the retry action.
                    case RESULT_OK:
                        checkNetwork();
                        break;
                    case RESULT_CANCELED:
                        showSnackbar(getString(R.string.msg_location_permission_denied), Snackbar.LENGTH_SHORT, 1);
                        break;
                }
                break;
        }
    }
}
