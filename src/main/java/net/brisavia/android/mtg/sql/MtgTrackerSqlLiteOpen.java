/*
 * Manages the local tracker database of games, decks, deck cards, wishlist and prices, whose
 * schema version is MtgSqlLiteOpen.DATABASE_VERSION, so raising the card database version also
 * triggers onUpgrade here. New installs create the base tables and then run each bundled
 * update_N.sql asset, while upgrades apply fixed schema steps and then the scripts between the old
 * and new versions. backup gzips the database file to a folder on external storage beside a
 * one-byte version file, and restore unzips that file back over the database before reopening it
 * through the helper.
 */
package net.brisavia.android.mtg.sql;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class MtgTrackerSqlLiteOpen extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "mtgtracker.db";
	static final String GAMES_TABLE_NAME = "games";
	static final String DECKS_TABLE_NAME = "decks";
	public static final String PLAYERS_TABLE_NAME = "players";
	static final String DECKSPLAYER_TABLE_NAME = "decksplayer";
	public static final String TRADES_TABLE_NAME = "trades";
	static final String WISHLIST_TABLE_NAME = "wishlist";
	static final String DECKCARDS_TABLE_NAME = "deckcards";
	static final String CARDSHARK_PRICES_TABLE_NAME = "csprices";
	static final String TCGPLAYER_PRICES_TABLE_NAME = "prices";
	private static final String QUERY_WISHLIST_CREATE = "CREATE TABLE wishlist (_id INTEGER "
			+ "PRIMARY KEY,card_id INTEGER, card_name TEXT, wish INTEGER, own INTEGER );";
	private static final String QUERY_PRICES_CREATE = "CREATE TABLE prices (_id INTEGER "
			+ "PRIMARY KEY,card_id INTEGER, set_id INTEGER, timestamp LONG, price_hi FLOAT, price_avg "
			+ "FLOAT, price_low FLOAT, tcgplayerId LONG );";
	private static final String VERSION_FILE = "version.txt";

	private Context mContext;
	/**
	 * Resolved once when the class loads, so backup, restore and copyDataBase all use the same
	 * folder.
	 */
	private static final File SDCARD_BASE_DIR = new File(Environment.getExternalStorageDirectory(),
			"mtgtracker/backup/");

	public MtgTrackerSqlLiteOpen(Context context) {
		// Sharing the card database version means each bump of that constant makes the helper call
		// onUpgrade with the previous number.
		super(context, DATABASE_NAME, null, MtgSqlLiteOpen.DATABASE_VERSION);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE games (_id INTEGER PRIMARY KEY," + "date LONG," + "deck TEXT," + "event TEXT,"
				+ "opponent_deck TEXT," + "win BOOLEAN" + ");");
		db.execSQL("CREATE TABLE decks (_id INTEGER PRIMARY KEY," + "name TEXT," + "type TEXT" + ");");
		// This layout already holds the columns that onUpgrade adds one step at a time for older
		// versions.
		String cardsQuery = "CREATE TABLE deckcards (_id INTEGER PRIMARY KEY," + "card_name "
				+ "TEXT,deck_id INTEGER,amount INTEGER, sb_amount INTEGER, "
				+ "card_id LONG, card_type INTEGER, valid_in_format INTEGER);";
		db.execSQL(cardsQuery);
		db.execSQL(QUERY_WISHLIST_CREATE);
		db.execSQL(QUERY_PRICES_CREATE);

		// Apply every bundled update script
		for (long i = 0; i < MtgSqlLiteOpen.DATABASE_VERSION; i++) {
			// With version 165 this tries update_0.sql through update_164.sql; a name with no
			// asset file is skipped, because executeSqlFile catches the IOException.
			executeSqlFile(db, "update_" + i + ".sql");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The checks are cumulative, not exclusive: an upgrade from version 16 runs both the
		// prices step and the valid_in_format step, while one from 9 runs every block.
		if (oldVersion < 10) {
			String cardsQuery = "CREATE TABLE deckcards (_id INTEGER PRIMARY KEY," + "card_name "
					+ "TEXT, deck_id INTEGER, amount INTEGER" + ");";
			db.execSQL(cardsQuery);
		}
		if (oldVersion < 11) {
			String cardsQuery = "ALTER TABLE deckcards ADD sb_amount INTEGER ;";
			db.execSQL(cardsQuery);
		}
		if (oldVersion < 12) {
			String cardsQuery = "ALTER TABLE deckcards ADD card_id LONG ;";
			db.execSQL(cardsQuery);
			cardsQuery = "ALTER TABLE deckcards ADD card_type INTEGER ;";
			db.execSQL(cardsQuery);
		}
		if (oldVersion < 15) {
			// The table is recreated empty, so wishlist rows are lost when upgrading from below
			// 15.
			db.execSQL("DROP TABLE IF EXISTS wishlist");
			db.execSQL(QUERY_WISHLIST_CREATE);
		}
		if (oldVersion < 17) {
			db.execSQL("DROP TABLE IF EXISTS prices");
			db.execSQL(QUERY_PRICES_CREATE);
		}
		if (oldVersion < 18) {
			String cardsQuery = "ALTER TABLE deckcards ADD valid_in_format INTEGER ;";
			db.execSQL(cardsQuery);
		}
		// For oldVersion 163 and newVersion 165 this runs update_163.sql and update_164.sql;
		// migration_safe.sql then runs after every upgrade.
		for (long i = oldVersion; i < newVersion; i++) {
			executeSqlFile(db, "update_" + i + ".sql");
		}
		executeSqlFile(db, "migration_safe.sql");
	}

	public boolean backup() {

		SDCARD_BASE_DIR.mkdirs();
		// Compressed backup file as the output stream
		File dbOutputFile = new File(SDCARD_BASE_DIR, DATABASE_NAME);
		try {
			// The backup is gzip-compressed to match the GZIPInputStream that copyDataBase reads
			// it with.
			GZIPOutputStream myOutput = new GZIPOutputStream(new FileOutputStream(dbOutputFile));

			// Path to the current db
			String dbPath = mContext.getDatabasePath(DATABASE_NAME).getAbsolutePath();

			// Open the current db as the input stream
			FileInputStream myInput = new FileInputStream(dbPath);

			// transfer bytes from the input file to the output file
			byte[] buffer = new byte[1024];
			int length;
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}

			// Close the streams
			myOutput.flush();
			myOutput.close();
			myInput.close();

			// Create file with version.
			File versionFile = new File(SDCARD_BASE_DIR, VERSION_FILE);
			FileOutputStream versionStream = new FileOutputStream(versionFile);
			// write(int) stores only the low eight bits, so the file holds one byte; 165 fits and
			// reads back as 165 through read() in restore.
			versionStream.write(MtgSqlLiteOpen.DATABASE_VERSION);
			versionStream.flush();
			versionStream.close();
		} catch (Exception e) {
			// Any failure is printed and reported as false.
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public boolean restore() {
		boolean worked = true;
		try {
			// Opening and closing first makes the helper create the database file if it is
			// missing, so the copy below writes to an existing path; close() then drops the
			// helper's connection before the file is replaced.
			this.getReadableDatabase().close();
			copyDataBase();
			this.close();

			File versionFile = new File(SDCARD_BASE_DIR, VERSION_FILE);

			FileInputStream versionStream = new FileInputStream(versionFile);
			int oldVersion = versionStream.read();
			versionStream.close();

			// Opening the restored file raises its schema to the current one: the helper runs
			// onUpgrade once, from the version stored in the file, the one version.txt records.
			this.getWritableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
			worked = false;
		}
		return worked;
	}

	/**
	 * Overwrites the database file with the unzipped backup; an IOException, such as a missing
	 * backup file, propagates to restore, which then returns false.
	 */
	private void copyDataBase() throws IOException {
		// Open the backup as the input stream
		File dbInputFile = new File(SDCARD_BASE_DIR, DATABASE_NAME);
		GZIPInputStream myInput = new GZIPInputStream(new FileInputStream(dbInputFile));

		// Path to the just created empty db
		String outFileName = mContext.getDatabasePath(DATABASE_NAME).getAbsolutePath();

		// Open the empty db as the output stream
		OutputStream myOutput = new FileOutputStream(outFileName);

		// transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}

		// Close the streams
		myOutput.flush();
		myOutput.close();
		myInput.close();

	}

	private void executeSqlFile(SQLiteDatabase db, String filename) {
		try {
			InputStream inputStream = mContext.getAssets().open(filename);
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			String line = reader.readLine();
			while (line != null) {
				if (line.length() > 0 && !line.startsWith("/*")) {
					try {
						db.execSQL(line);
					} catch (SQLException e) {
						// A failing statement does not stop the remaining ones
					}
				}
				line = reader.readLine();
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
