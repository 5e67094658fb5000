package net.brisavia.android.mtg.sql;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

/**
 * Helper for the card database. The database ships gzip-compressed in assets as mtg.db and is
 * copied into place, not built with SQL.
 */
public class MtgSqlLiteOpen extends SQLiteOpenHelper {

	private static final String MTG_DATABASE_PREFERENCES = "mtg_db_prefs";
	private static final String MTG_DATABASE_VERSION = "mtg_db_version";

	private static final String DATABASE_NAME = "mtg.db";
	/**
	 * Raising this forces a fresh copy from assets on the next start, because checkDataBase
	 * compares it with the version saved in preferences. MtgTrackerSqlLiteOpen also uses it as its
	 * own schema version.
	 */
	public static final int DATABASE_VERSION = 165;
	static final String CARDS_TABLE_NAME = "cards";
	static final String CARDSETS_TABLE_NAME = "cardsets";
	static final String SETS_TABLE_NAME = "sets";
	static final String SETS_FORMAT_TABLE_NAME = "setsformat";
	static final String BANNED_FORMAT_TABLE_NAME = "bannedformat";

	private Context mContext;

	public MtgSqlLiteOpen(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
		// Construction itself may perform the copy, on the calling thread.
		createDataBaseIfNeeded();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The tables come with the database copied from the assets
	}

	public final void createDataBaseIfNeeded() {
		if (!checkDataBase()) {
			// By calling this method and empty database will be created into
			// the default system path of your application
			// so we are going to be able to overwrite that database with our
			// database.
			try {
				// Opening once creates the databases directory and file, which the copy then
				// overwrites.
				this.getReadableDatabase().close();
				copyDataBase();
				// Drops the helper's cached handle so that the next open reads the copied file.
				this.close();
				SharedPreferences settings = mContext.getSharedPreferences(MTG_DATABASE_PREFERENCES,
						Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				// The version is saved only after the copy succeeds, so a failed copy is attempted
				// again on the next start.
				editor.putLong(MTG_DATABASE_VERSION, DATABASE_VERSION);
				editor.commit();

			} catch (IOException e) {

				e.printStackTrace();
				// Error is unchecked, so construction of the helper fails.
				throw new Error("Error copying database");

			}
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrades are done by copying the database from the assets again
	}

	/**
	 * Check if the database already exist
	 * 
	 * @return true if it exists, false if it doesn't
	 */
	public boolean checkDataBase() {

		boolean exists = true;
		SharedPreferences settings = mContext.getSharedPreferences(MTG_DATABASE_PREFERENCES, Context.MODE_PRIVATE);
		// The default of 1 makes the first run always copy.
		long oldVersion = settings.getLong(MTG_DATABASE_VERSION, 1);

		if (oldVersion < DATABASE_VERSION) {
			exists = false;
		} else {

			SQLiteDatabase db = null;
			String databasePath = mContext.getDatabasePath(DATABASE_NAME).getAbsolutePath();
			try {
				db = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READONLY);
			} catch (SQLiteException e) {
				// database doesn't exist yet.
				e.printStackTrace();
			}
			if (db != null) {
				db.close();
			}

			// A current version whose file cannot be opened also leads to a copy.
			exists = db != null;
		}
		return exists;
	}

	/**
	 * Copies your database from your local assets-folder to the just created
	 * empty database in the system folder, from where it can be accessed and
	 * handled. This is done by transferring byte stream.
	 * */
	private void copyDataBase() throws IOException {

		// Open local db as the input stream
		GZIPInputStream myInput = new GZIPInputStream(mContext.getAssets().open(DATABASE_NAME));

		// Path to the just created empty db
		String outFileName = mContext.getDatabasePath(DATABASE_NAME).getAbsolutePath();

		// Open the empty db as the output stream
		OutputStream myOutput = new FileOutputStream(outFileName);

		try {
			// transfer bytes from the inputfile to the outputfile
			byte[] buffer = new byte[1024];
			int length;
			// GZIPInputStream.read returns -1 at end of stream, which ends the loop.
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}

			myOutput.flush();
		} finally {
			// Close the streams
			myOutput.close();
			myInput.close();
		}

	}
}
