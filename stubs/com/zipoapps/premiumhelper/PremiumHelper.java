/*
 * Stand-in for the premium SDK's PremiumHelper (ads, billing, analytics, reviews), which no registry serves.
 * Billing answers unpaid unless a test sets it; ads, reviews and happy moments do nothing; the paywall only
 * says that no purchase can be made here; analytics events go to the log. It hands the app's start-up
 * SpeedEvent on, once per launch, to the first activity that listens for it when it resumes.
 */
package com.zipoapps.premiumhelper;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zipoapps.premiumhelper.configuration.appconfig.PremiumHelperConfiguration;

import events.SpeedEvent;
import events.SpeedEventListener;
import settings.Settings;
import timber.log.Timber;

public class PremiumHelper
{
    public static final Initializer F = new Initializer();

    private static PremiumHelper instance;

    private final Settings settings = new Settings();

    private final Review review = new Review();

    private boolean purchased;

    private boolean speedEventSent;

    public static final class Initializer
    {
        public void b(final Application application, final PremiumHelperConfiguration configuration)
        {
            final PremiumHelper premiumHelper = new PremiumHelper();
            application.registerActivityLifecycleCallbacks(premiumHelper.new SpeedEventSender());
            instance = premiumHelper;
        }
    }

    public static final class Review
    {
        public void a(final Context context)
        {
        }
    }

    public static PremiumHelper O()
    {
        if (instance == null)
        {
            throw new IllegalStateException("PremiumHelper is not initialized");
        }
        return instance;
    }

    public Settings L()
    {
        return settings;
    }

    /** Is premium purchased: never here, unless a test says so through setPurchased. */
    public boolean a0()
    {
        return purchased;
    }

    public void setPurchased(final boolean purchased)
    {
        this.purchased = purchased;
    }

    public void c0()
    {
    }

    public void q0(final AppCompatActivity activity, final int delay, final int happyMomentGoal)
    {
    }

    public Review X()
    {
        return review;
    }

    public void A0(final Activity activity, final String source)
    {
        Toast.makeText(activity, "No purchase can be made in this build", Toast.LENGTH_SHORT).show();
    }

    public void logEvent(final String name)
    {
        Timber.d("event: %s", name);
    }

    private final class SpeedEventSender implements Application.ActivityLifecycleCallbacks
    {
        @Override
        public void onActivityResumed(final Activity activity)
        {
            if (!speedEventSent && activity instanceof SpeedEventListener)
            {
                speedEventSent = true;
                ((SpeedEventListener) activity).onSpeedEvent(new SpeedEvent());
            }
        }

        @Override public void onActivityCreated(final Activity activity, final Bundle savedInstanceState) { }
        @Override public void onActivityStarted(final Activity activity) { }
        @Override public void onActivityPaused(final Activity activity) { }
        @Override public void onActivityStopped(final Activity activity) { }
        @Override public void onActivitySaveInstanceState(final Activity activity, final Bundle outState) { }
        @Override public void onActivityDestroyed(final Activity activity) { }
    }
}
