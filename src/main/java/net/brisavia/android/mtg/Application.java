/*
 * Application subclass that opens a Google Analytics tracking session when the process starts and
 * stops it on termination. It also stores a static base Context and starts license checks for
 * activities.
 */
package net.brisavia.android.mtg;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import net.brisavia.android.mtg.utils.LicenseValidatonTask;
import net.brisavia.android.mtg.utils.MtgBaseBaseActivity;

public class Application
        extends android.app.Application {


    /**
     * Always false, so anything gated on it stays off.
     */
    public static final boolean ENABLE_CARD_SWIPE_ANIMATED_TRANSITIONS = false;

    public static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();

        // A single shared tracker instance, so onTerminate stops the same session that starts
        // here.
        GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();

        // Start a new tracking session.
        tracker.startNewSession("UA-XXXXXXXX-X", 60, this);

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;

            // Fills custom-variable slots 1 to 4, each with scope 1. If the package lookup throws,
            // none of the four is set, and tracking carries on without them.
            tracker.setCustomVar(1, "Package", getPackageName(), 1);
            tracker.setCustomVar(2, "Version", version, 1);
            tracker.setCustomVar(3, "Theme", Config.getTheme(getApplicationContext()), 1);
            tracker.setCustomVar(4, "ExtendedDeckView",
                    String.valueOf(Config.useExtendedDeckView(getApplicationContext())), 1);
        }
        catch (PackageManager.NameNotFoundException e) {
        }

        // This is set only after the tracker setup and stays null until onCreate has run.
        sContext = getBaseContext();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        GoogleAnalyticsTracker.getInstance().stopSession();
    }

    public void validateLicense(MtgBaseBaseActivity activity){
        // Each call builds and runs a new task, so repeated calls start separate validations.
        new LicenseValidatonTask(activity).execute();
    }
}
