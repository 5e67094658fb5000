/*
 * Drives the Settings screen through its list rows and the dialogs they open, then checks stored
 * values, summaries, the theme, toasts and database contents. Each test reaches Settings from the
 * dashboard via openSettings. Every helper that clicks ends with settle(), so the dialog or toast
 * it causes exists before the next step reads ShadowDialog or ShadowToast. The backup tests share
 * the backup folder read from MtgTrackerSqlLiteOpen, so a file or folder one test plants there is
 * what the others find.
 */
package net.brisavia.android.mtg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.TypedValue;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import net.brisavia.android.mtg.sql.MtgTrackerContentProvider.Decks;
import net.brisavia.android.mtg.sql.MtgTrackerSqlLiteOpen;
import net.brisavia.android.mtg.sql.MtgTrackerContentProvider.TcgPlayerPrices;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import static org.junit.Assert.assertEquals;

public class SettingsTest extends AppTest {
    @Test
    public void switchingTheThemeChangesTheScreensTheme() {
        // The background is read from a freshly launched activity each time, because a theme
        // applies when the activity is created; the first launch would still show the light one.
        assertEquals(R.color.background_light, background(launch()));
        Settings settings = openSettings();
        click(settings, "theme");
        pick(1); // Dark
        assertEquals(R.color.background_dark, background(launch()));
    }

    @Test
    public void summariesFollowTheValuesAndTheRoundLengthDialog() {
        Settings settings = openSettings();
        // Each setting is changed by opening its list dialog and picking a position, and its
        // summary must then show the picked entry, e.g. position 3 of the caching list reads "5
        // days".
        click(settings, "buttons_layout");
        pick(2);
        assertEquals("Minus on the left", summary(settings, "buttons_layout"));
        click(settings, "priceEngine");
        pick(2);
        assertEquals("CardShark", summary(settings, "priceEngine"));
        click(settings, "priceCaching");
        pick(3);
        assertEquals("5 days", summary(settings, "priceCaching"));
        click(settings, "priceDisplay");
        pick(1);
        assertEquals("Low / average / high", summary(settings, "priceDisplay"));
        assertEquals("About, V. 6.3.13, Build: 2073", summary(settings, "prefAbout"));
        // The round length has its own dialog, whose text field and button reuse the life
        // counter's view ids.
        roundLength(settings, "45");
        assertEquals("45 minutes", summary(settings, "round_length"));
        roundLength(settings, "0"); // refused, the stored value stays
        // Reading the int from the preferences behind the row shows that the refused "0" left 45
        // stored, not only 45 in the summary.
        assertEquals(45, settings.findPreference("round_length").getSharedPreferences().getInt("round_length", 0));
        assertEquals("45 minutes", summary(settings, "round_length"));
    }

    @Test
    public void priceCacheCleanEmptiesTheCache() {
        // The row is inserted through the content provider before Settings opens, so the cache
        // holds one entry for the clean to remove.
        ContentValues price = new ContentValues();
        price.put("card_id", 9);
        price.put("set_id", 1);
        RuntimeEnvironment.getApplication().getContentResolver().insert(TcgPlayerPrices.getContentUri(), price);
        Settings settings = openSettings();
        // The engine is set to TCGPlayer, the same one whose table received the row.
        settings.findPreference("priceEngine").getEditor().putString("priceEngine", "TCGPlayer").commit();
        click(settings, "priceCacheClean");
        // Cleaning waits on a confirmation dialog, and the positive button is what empties the
        // table.
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Price cache cleared", ShadowToast.getTextOfLatestToast());
        assertEquals(0, column(TcgPlayerPrices.getContentUri(), "card_id").length);
    }

    @Test
    public void restoreBringsBackTheBackedUpDeck() {
        ContentValues deck = new ContentValues();
        deck.put("name", "Burn");
        RuntimeEnvironment.getApplication().getContentResolver().insert(Decks.getContentUri(), deck);
        Settings settings = openSettings();
        // Backup runs straight from the row click with no dialog, unlike restore, which needs the
        // positive button.
        click(settings, "pref_backup");
        assertEquals("Backup done", ShadowToast.getTextOfLatestToast());
        // A null selection deletes every deck, so a later "Burn" can only come from the backup.
        RuntimeEnvironment.getApplication().getContentResolver().delete(Decks.getContentUri(), null, null);
        assertEquals(0, column(Decks.getContentUri(), "name").length);
        click(settings, "pref_restore");
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Backup restored", ShadowToast.getTextOfLatestToast());
        assertEquals("Burn", column(Decks.getContentUri(), "name")[0]);
    }

    @Test
    public void restoreUpgradesABackupMadeAtAnOldVersion() throws Exception {
        // An old database is built by hand at version 9, with a decks table lacking the newer
        // columns and one "Burn" row.
        File dir = backupDir(), file = RuntimeEnvironment.getApplication().getDatabasePath("old.db");
        dir.mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE games (_id INTEGER PRIMARY KEY, date LONG, deck TEXT, event TEXT, opponent_deck TEXT, win BOOLEAN)");
        old.execSQL("CREATE TABLE decks (_id INTEGER PRIMARY KEY, name TEXT, type TEXT)");
        old.execSQL("INSERT INTO decks (name) VALUES ('Burn')");
        old.setVersion(9);
        old.close();
        // The backup is stored gzip-compressed under the name restore reads, beside a version
        // file.
        try (OutputStream out = new GZIPOutputStream(new FileOutputStream(new File(dir, "mtgtracker.db")))) {
            Files.copy(file.toPath(), out);
        }
        try (OutputStream out = new FileOutputStream(new File(dir, "version.txt"))) {
            // write(int) writes a single byte, so version.txt holds the raw byte 9, not the text
            // "9".
            out.write(9);
        }
        Settings settings = openSettings();
        click(settings, "pref_restore");
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Backup restored", ShadowToast.getTextOfLatestToast());
        // Finding "Burn" through the current provider shows that restore upgraded the version-9
        // schema.
        assertEquals("Burn", column(Decks.getContentUri(), "name")[0]);
    }

    @Test
    public void backupThatCannotBeWrittenSaysSo() throws Exception {
        File target = new File(backupDir(), "mtgtracker.db");
        target.delete();
        // A directory at the backup file's path makes the write fail, and that failure must show
        // the storage toast.
        target.mkdirs(); // a folder where the backup file goes
        Settings settings = openSettings();
        click(settings, "pref_backup");
        // The folder is removed right after the click so it does not stay in the shared backup
        // directory; delete() works here because the folder is empty.
        target.delete();
        assertEquals("External storage not available", ShadowToast.getTextOfLatestToast());
    }

    private static File backupDir() throws Exception {
        // The backup folder is a private static field, read by reflection so the tests put and
        // check files where the app itself writes them.
        Field dir = MtgTrackerSqlLiteOpen.class.getDeclaredField("SDCARD_BASE_DIR");
        dir.setAccessible(true);
        return (File) dir.get(null);
    }

    private Settings openSettings() {
        GridView grid = (GridView) launch().findViewById(R.id.gridview);
        // Dashboard item 4 opens Settings; both position and id are passed as 4.
        grid.performItemClick(grid.getAdapter().getView(4, null, grid), 4, 4);
        return next(Settings.class);
    }

    private static int background(Activity activity) {
        TypedValue value = new TypedValue();
        // With resolveRefs true the theme reference is followed, so resourceId is a colour
        // resource that can be compared with R.color values.
        activity.getTheme().resolveAttribute(android.R.attr.colorBackground, value, true);
        return value.resourceId;
    }

    private static void click(Settings settings, String key) {
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        // Rows are matched by identity against the Preference for the key, because the adapter's
        // items are the preferences themselves; a key with no row clicks nothing.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == settings.findPreference(key)) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
            }
        }
        settle();
    }

    private static void pick(int pos) {
        // It works on the most recently shown dialog, so it has to follow the click that opened
        // the list.
        AdapterView<?> list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        settle();
    }

    private static void button(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        settle();
    }

    private static void roundLength(Settings settings, String minutes) {
        click(settings, "round_length");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.currentlife)).setText(minutes);
        // The button submits the typed minutes; for "0" the dialog refuses the value and keeps the
        // old one.
        dialog.findViewById(R.id.button_change_life).performClick();
        settle();
    }

    private static String summary(Settings settings, String key) {
        // String.valueOf turns a null summary into "null", so a missing summary fails the
        // comparison instead of throwing.
        return String.valueOf(settings.findPreference(key).getSummary());
    }

    private static String[] column(android.net.Uri uri, String name) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[]{name}, null, null, null);
        // The array is sized from the cursor's count and filled in cursor order; no rows gives a
        // zero-length array.
        String[] values = new String[c.getCount()];
        for (int i = 0; c.moveToNext(); i++) {
            values[i] = c.getString(0);
        }
        c.close();
        return values;
    }
}
