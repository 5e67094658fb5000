/*
 * Preference screen for the app's settings. onCreate passes the settings resource to an overload
 * that sets the theme, loads the preferences, fills each summary and registers the activity as
 * change and click listener. Value changes update summaries and push new price caching to the
 * price factory. Clicks open the backup, restore, about, cache-clear and round-length flows. The
 * round-length dialog reports back through onValueUpdated, which validates and stores the value.
 * onPause asks PriceView to recreate all of its views.
 */
package net.brisavia.android.mtg;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import net.brisavia.android.mtg.price.PriceApiFactory;
import net.brisavia.android.mtg.price.PriceCaching;
import net.brisavia.android.mtg.price.PriceDisplay;
import net.brisavia.android.mtg.price.PriceView;
import net.brisavia.android.mtg.sql.MtgTrackerSqlLiteOpen;
import net.brisavia.android.mtg.utils.SingleValueEditDialog;

public class Settings extends PreferenceActivity implements Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener, SingleValueEditDialog.ValueEditListener {


    static final String USE_BASIC_LANDS = "useBasicLands";

    /**
     * Preference keys; findPreference and the shared-preference reads find entries only when these
     * match the keys in the loaded XML.
     */
    public static final String SHOW_HISTORY = "show_history";
    public static final String NUM_PLAYERS = "number_players";
    public static final String BUTTONS_LAYOUT = "buttons_layout";
    public static final String SETTING_THEME = "theme";
    public static final String SHOW_POISON = "show_poison";
    public static final String ROUND_LENGTH = "round_length";

    /**
     * Keys handled only in this class through click listeners.
     */
    private static final String RESTORE = "pref_restore";
    private static final String BACKUP = "pref_backup";

    // Price settings
    public static final String PRICE_ENGINE = "priceEngine";
    public static final String PRICE_CACHE = "priceCaching";
    public static final String PRICE_DISPLAY = "priceDisplay";
    private static final String PRICE_CACHE_CLEAR = "priceCacheClean";


    private static final String ABOUT = "prefAbout";
    public static final String PREF_SHOW_ALERT_EXIT_PLAYTEST = "showAlertExitingPlaytest";

    /**
     * Name of the light theme option.
     */
    public static final String THEME_LIGHT = "Light";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Delegates to the overload with R.layout.settings, which calls super.onCreate itself.
        onCreate(savedInstanceState, R.layout.settings);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Runs every time the screen is paused, whether or not a price setting changed.
        PriceView.recreateAllViews();
    }

    /**
     * Sets up the settings screen from the given preferences resource.
     * 
     * @param savedInstanceState
     * @param layoutResourceId
     */
    public void onCreate(Bundle savedInstanceState, int layoutResourceId) {

        // Records a page view named after this class's simple name.
        GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
        tracker.trackPageView( getClass().getSimpleName() );

        // Set before super.onCreate, so the light theme applies to this screen regardless of the
        // user's theme setting.
        setTheme(R.style.AppThemeLight);

        super.onCreate(savedInstanceState);

        // Every findPreference call below looks inside the preferences loaded here.
        addPreferencesFromResource(layoutResourceId);

        // This key and ROUND_LENGTH are used without a null check, unlike the price entries. Every
        // resource passed in must define them.
        ListPreference lp = (ListPreference) findPreference(BUTTONS_LAYOUT);
        // Shows the label of the current choice rather than its stored value.
        lp.setSummary(lp.getEntry());
        lp.setOnPreferenceChangeListener(this);

        // Price settings
        Preference priceEngine = findPreference(PRICE_ENGINE);
        // The price entries are optional, so a resource without them is still accepted.
        if (priceEngine != null) {
            priceEngine.setSummary(PriceApiFactory.PriceEngine.getCurrentPriceEngine(this).getSettingTextResId());
            priceEngine.setOnPreferenceChangeListener(this);
        }

        Preference priceCaching = findPreference(PRICE_CACHE);
        if (priceCaching != null) {
            int currentPriceCaching = PriceCaching.getCurrentPriceCaching(this);
            priceCaching.setSummary(PriceCaching.getSettingTextResId(currentPriceCaching));
            priceCaching.setOnPreferenceChangeListener(this);
        }

        Preference priceDisplay = findPreference(PRICE_DISPLAY);
        if (priceDisplay != null) {
            priceDisplay.setSummary(PriceDisplay.getPreferredPriceDisplay(this).getSettingTextResId());
            priceDisplay.setOnPreferenceChangeListener(this);
        }

        Preference priceCacheClean = findPreference(PRICE_CACHE_CLEAR);
        if (priceCacheClean != null) {
            priceCacheClean.setOnPreferenceClickListener(this);
        }

        Preference about = findPreference(ABOUT);
        if (about != null) {
            PackageInfo pi;
            try {
                pi = getPackageManager().getPackageInfo(getPackageName(), 0);
                // Example summary: title, then ", V. " and the version name, then ", Build: " and
                // the version code.
                about.setSummary(getText(R.string.about_box_title) + ", V. " + pi.versionName
                        + ", Build: " + pi.versionCode);
                about.setOnPreferenceClickListener(this);
            } catch (PackageManager.NameNotFoundException ex) {
                // No need to do anything, this should not happen
            }
        }

        // Obtain the round length setting
        Preference preference = findPreference(ROUND_LENGTH);
        preference.setOnPreferenceClickListener(this);

        // Falls back to 50 when no length has been stored.
        int roundLength = preference.getSharedPreferences().getInt(ROUND_LENGTH,
                50);
        preference.setSummary(String.format(getString(R.string.setting_round_length_summary),
                roundLength));

        // If BACKUP is missing the first call throws and RESTORE gets no listener either, because
        // the catch skips the second line.
        try {
            findPreference(BACKUP).setOnPreferenceClickListener(this);
            findPreference(RESTORE).setOnPreferenceClickListener(this);

        } catch (NullPointerException ex) {}
    }

    /**
     * Shows the title plus the version name, with a single OK button.
     */
    private void showAboutDialog() {
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionInfo = pi.versionName;

            new AlertDialog.Builder(this)
                    .setTitle(getText(R.string.about_box_title) + " " + versionInfo)
                    .setMessage(R.string.about_box_body)
                    .setPositiveButton(R.string.ok, null).show();
        } catch (PackageManager.NameNotFoundException ex) {
            // No need to do anything, this should not happen
        }
    }

    /**
     * Returns false only when the buttons-layout value fails to parse; every other change returns
     * true and is accepted.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean retValue = false;
        if (preference.getKey().equals(BUTTONS_LAYOUT)) {
            int index = 0;
            try {
                // The stored value is used as an index, so "2" shows entries[2]; the values must
                // be valid entry positions.
                index = Integer.parseInt((String) newValue);
            } catch (Exception ex) {
                // Rejects the change, so the preference keeps its previous value.
                return retValue;
            }
            preference.setSummary(((ListPreference) preference).getEntries()[index]);
            retValue = true;
        } else if (preference.getKey().equals(ROUND_LENGTH)) {

            // Obtain the round length setting
            int roundLength = preference.getSharedPreferences().getInt(ROUND_LENGTH,
                    50);
            preference.setSummary(String.format(getString(R.string.setting_round_length_summary),
                    roundLength));
        } else if (preference.getKey().equals(PRICE_ENGINE)) {
            // valueOf throws IllegalArgumentException for a name that is not an engine constant.
            PriceApiFactory.PriceEngine priceEngine = PriceApiFactory.PriceEngine.valueOf((String) newValue);
            preference.setSummary(priceEngine.getSettingTextResId());
        } else if (preference.getKey().equals(PRICE_CACHE)) {
            // Caching values are numeric strings parsed before lookup; a non-number throws
            // NumberFormatException here.
            int priceCaching = Integer.parseInt((String) newValue);
            preference.setSummary(PriceCaching.getSettingTextResId(priceCaching));

            // Update price caching
            PriceApiFactory.getInstance(this).updatePriceCaching(priceCaching);
        } else if (preference.getKey().equals(PRICE_DISPLAY)) {
            PriceDisplay priceDisplay = PriceDisplay.valueOf((String) newValue);
            preference.setSummary(priceDisplay.getSettingTextResId());

        }
        // Reached by every branch except a failed buttons-layout parse.
        return true;
    }

    /**
     * Dispatches on the preference key and reports every click as handled.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference.getKey().equals(ROUND_LENGTH)) {
            onRoundLengthPrefClicked();
        } else if (preference.getKey().equals(BACKUP)) {
            // A new open helper is created for each backup click.
            MtgTrackerSqlLiteOpen openHelper = new MtgTrackerSqlLiteOpen(this);

            // backup() reports success as a boolean, which picks the toast.
            if (openHelper.backup()) {
                // A true result shows the done toast; false shows the SD-card error toast.
                Toast.makeText(this, getString(R.string.backup_done), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, getString(R.string.toast_no_sdcard_error), Toast.LENGTH_SHORT).show();
            }
        } else if (preference.getKey().equals(RESTORE)) {
            onRestoreBackupPrefClicked();
        } else if (preference.getKey().equals(ABOUT)) {
            showAboutDialog();
        } else if (preference.getKey().equals(PRICE_CACHE_CLEAR)) {
            showClearCacheConfirmDialog();
        }

        return true;
    }

    /**
     * The dialog cannot be dismissed by back or outside touch; Yes clears the factory's price
     * cache and shows a confirmation toast.
     */
    private void showClearCacheConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.confirm_price_clear))
                .setCancelable(false).setPositiveButton(getString(android.R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Clear cache
                                PriceApiFactory.getInstance(Settings.this).cleanCache();

                                // Show message
                                Toast.makeText(Settings.this.getBaseContext(), getString(R.string.price_clear_done),
                                        Toast.LENGTH_SHORT).show();

                            }
                        }).setNegativeButton(getString(android.R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        builder.create().show();
    }

    /**
     * The confirm dialog cannot be cancelled by back; Yes runs restore on a new open helper and
     * shows either the done or the error toast depending on its result.
     */
    protected void onRestoreBackupPrefClicked() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.setting_restore_alert))
                .setCancelable(false).setPositiveButton(getString(android.R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                
                                if ( new MtgTrackerSqlLiteOpen(Settings.this.getBaseContext()).restore() ){
                                Toast.makeText(Settings.this.getBaseContext(), getString(R.string.restore_done),
                                        Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(Settings.this.getBaseContext(), getString(R.string.restore_error),
                                            Toast.LENGTH_SHORT).show(); 
                                }
                            }
                        }).setNegativeButton(getString(android.R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        builder.create().show();
    }

    /**
     * User clicked on round length preference. And will receive the callback to update the round
     * length
     */
    private void onRoundLengthPrefClicked() {
        // Obtain the round length setting
        int roundLength = PreferenceManager.getDefaultSharedPreferences(this).getInt(ROUND_LENGTH,
                50);

        // Now we show the dialog
        SingleValueEditDialog dialog = new SingleValueEditDialog(this, this, roundLength,
                getString(R.string.setting_round_length), true);

        // The dialog starts at the current length, default 50, and reports the entered value
        // through onValueUpdated because this activity is passed as its listener.
        dialog.show();
    }

    @Override
    public void onValueUpdated(int newRoundValue) {

        // Zero or a negative value only shows an error toast; nothing is stored and the summary is
        // left as it was.
        if (newRoundValue <= 0) {
            Toast.makeText(this, getString(R.string.error_lenght_negative), Toast.LENGTH_LONG).show();
        } else {
            // For example, 45 is saved with commit and the summary is formatted with 45.
            Preference preference = findPreference(ROUND_LENGTH);

            // Save the value
            preference.getEditor().putInt(ROUND_LENGTH, newRoundValue).commit();

            // Now Update the settings summary
            preference.setSummary(String.format(getString(R.string.setting_round_length_summary),
                    newRoundValue));
        }
    }

}
