package net.brisavia.android.mtg.sql;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.HashMap;
import java.util.Map;

import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.utils.MtgBaseBaseActivity;

/**
 * Read-only provider over the bundled card database; delete and update always return 0, and insert
 * accepts only the cards directory URI.
 */
public class MtgContentProvider extends ContentProvider {

	// Table for CARDS
	public static final class Cards implements BaseColumns {

		// This class cannot be instantiated
		private Cards() {
		}

		/**
		 * The content:// style URL for this table
		 */
		private static Uri mContentUri = null;

		/**
		 * Builds the authority lazily, which also builds the URI matcher, then caches the URI.
		 * Each table class repeats this so that any of them can be the first to call it.
		 */
		public static Uri getContentUri() {
			if (mAuthority == null) {
				mAuthority = createAuthority();
			}
			if (mContentUri == null) {
				mContentUri = Uri.parse("content://" + mAuthority + "/cards");
			}
			return mContentUri;
		}

		/**
		 * The content:// style URL for the advanced search
		 */
		public static Uri getAdvancedContentUri() {
			if (mAuthority == null) {
				mAuthority = createAuthority();
			}
			// This URI is not cached, so a new Uri is parsed on every call.
			return Uri.parse("content://" + mAuthority + "/advanced");
		}

		/**
		 * The MIME type of the content URI providing a directory of cards.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.brisavia.card";

		/**
		 * The MIME type of a content URI sub-directory of a single
		 * card.
		 */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.brisavia.card";

		/**
		 * The name of the card
		 * <P>
		 * Type: TEXT
		 * </P>
		 */
		public static final String NAME = "name";

		/**
		 * The Cost
		 * <P>
		 * Type: TEXT
		 * </P>
		 */
		public static final String COST = "cost";

		/**
		 * The text of the card
		 * <P>
		 * Type: TEXT
		 * </P>
		 */
		public static final String TEXT = "text";

		/**
		 * The type of the card
		 * <P>
		 * Type: TEXT
		 * </P>
		 */
		public static final String TYPE = "type";

		/**
		 * The power and toughness of the card
		 * <P>
		 * Type: TEXT
		 * </P>
		 */
		public static final String POW_TGH = "pow_tgh";

		/**
		 * The CMC of the card
		 * <P>
		 * Type: INTEGER
		 * </P>
		 */
		public static final String CMC = "cmc";

		/**
		 * The strippedType of the card
		 * <P>
		 * Type: TEXT
		 * </P>
		 */
		public static final String STRIPPED_TYPE = "strippedType";

		/**
		 * The transform_id of the card
		 * <P>
		 * Type: INTEGER
		 * </P>
		 */
		public static final String TRANSFORM_ID = "transform_id";

		/**
		 * The default projection for this table
		 */
		private static String[] sProjectionMap = { NAME, _ID, COST, TYPE, TEXT, POW_TGH, CMC };

		/**
		 * Returns the shared static array itself, with NAME first, not a copy.
		 */
		public static String[] getProjectionMap() {
			return sProjectionMap;
		}
	}

	// Table for cardsets
	public static final class CardSets implements BaseColumns {

		// This class cannot be instantiated
		private CardSets() {
		}

		private static Uri mContentUri = null;

		public static Uri getContentUri() {
			if (mAuthority == null) {
				mAuthority = createAuthority();
			}
			if (mContentUri == null) {
				mContentUri = Uri.parse("content://" + mAuthority + "/cardsets");
			}
			return mContentUri;
		}

		/**
		 * The id of the card
		 * <P>
		 * Type: INTEGER
		 * </P>
		 */
		public static final String CARD_ID = "card_id";

		/**
		 * The id of the set
		 * <P>
		 * Type: INTEGER
		 * </P>
		 */
		public static final String SET_ID = "set_id";

		/**
		 * The rarity
		 * <P>
		 * Type: TEXT
		 * </P>
		 */
		public static final String RARITY = "rarity";

		/**
		 * The multiverse id of the card
		 * <P>
		 * Type: INTEGER
		 * </P>
		 */
		public static final String MULTIVERSE_ID = "multiverseId";

	}

	// Table for sets
	public static final class Sets implements BaseColumns {

		// This class cannot be instantiated
		private Sets() {
		}

		/**
		 * The content:// style URL for this table
		 */
		private static Uri mContentUri = null;

		public static Uri getContentUri() {
			if (mAuthority == null) {
				mAuthority = createAuthority();
			}
			if (mContentUri == null) {
				mContentUri = Uri.parse("content://" + mAuthority + "/sets");
			}
			return mContentUri;
		}

		/**
		 * The name of the set 
		 * <P>
		 * Type: TEXT
		 * </P>
		 */
		public static final String NAME = "set_name";

		/**
		 * The short name of the set
		 * <P>
		 * Type: TEXT
		 * </P>
		 */
		public static final String SHORT_NAME = "shortName";

		/**
		 * The CardShark name of the set
		 * <P>
		 * Type: TEXT
		 * </P>
		 */
		public static final String CARDSHARK_NAME = "cardSharkName";

		/**
		 * The TCGPlayer id of the set
		 * <P>
		 * Type: INTEGER
		 * </P>
		 */
		public static final String TCGPLAYER_NAME = "tcg_player_id";

		/**
		 * The image dir of the set
		 * <P>
		 * Type: TEXT
		 * </P>
		 */
		public static final String IMAGE_DIR = "imageDir";

		/**
		 * Flag to allow tournaments for the set
		 * <P>
		 * Type: TEXT
		 * </P>
		 */
		public static final String TOURNAMENT_VALID = "tournamentValid";
	}

	public static final class BannedFormat implements BaseColumns {
		// This class cannot be instantiated
		private BannedFormat() {
		}

		/**
		 * The content:// style URL for this table
		 */
		private static Uri mContentUri = null;

		public static Uri getContentUri() {
			if (mAuthority == null) {
				mAuthority = createAuthority();
			}
			if (mContentUri == null) {
				mContentUri = Uri.parse("content://" + mAuthority + "/bannedformat");
			}
			return mContentUri;
		}

		/**
		 * The card id of the card banned in a format
		 * <P>
		 * Type: INTEGER
		 * </P>
		 */
		public static final String CARD_ID = "card_id";

		/**
		 * The format
		 * <P>
		 * Type: TEXT
		 * </P>
		 */
		public static final String FORMAT_NAME = "format";
	}

	public static final class SetsFormat implements BaseColumns {
		// This class cannot be instantiated
		private SetsFormat() {
		}

		private static Uri mContentUri = null;

		public static Uri getContentUri() {
			if (mAuthority == null) {
				mAuthority = createAuthority();
			}
			if (mContentUri == null) {
				mContentUri = Uri.parse("content://" + mAuthority + "/setsformat");
			}
			return mContentUri;
		}

		/**
		 * The id of the set
		 * <P>
		 * Type: TEXT
		 * </P>
		 */
		public static final String SET_ID = "set_id";
		/**
		 * The format
		 * <P>
		 * Type: TEXT
		 * </P>
		 */
		public static final String FORMAT_NAME = "format";
	}

	/**
	 * Set by whichever getContentUri runs first, then shared by every table class.
	 */
	private static String mAuthority;

	/**
	 * Reads the authority through the static context in MtgBaseBaseActivity, so that context must
	 * be non-null before the first call. This also rebuilds sUriMatcher, which getType and query
	 * need; onCreate calls it when no getContentUri has run yet in this process.
	 */
	public static String createAuthority() {

		String authority = MtgBaseBaseActivity.context.getString(R.string.mtg_cp_auth);

		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI(authority, "cards", CARDS);
		// "#" matches only a numeric segment, so the id that query concatenates into its WHERE
		// clause is always digits.
		sUriMatcher.addURI(authority, "cards/#", CARD);
		sUriMatcher.addURI(authority, "sets", SETS);
		sUriMatcher.addURI(authority, "sets/#", SET);
		sUriMatcher.addURI(authority, "cardsets", CARDSET);
		sUriMatcher.addURI(authority, "advanced", ADVANCED);
		// Suggestion requests arrive as search_suggest_query/<term>, and "*" accepts any text as
		// the term.
		sUriMatcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SUGGESTIONS);
		sUriMatcher.addURI(authority, "setsformat", SETSFORMAT);
		sUriMatcher.addURI(authority, "bannedformat", BANNEDFORMAT);

		return authority;
	}

	/**
	 * Takes the format name twice, once for each "?", as {fmt, fmt}. It uses qualified cards and
	 * cardsets columns, so it fits only the advanced URI, where both tables are joined.
	 */
	public static final String FORMAT_WHERE = "cardsets.set_id IN (SELECT set_id FROM setsformat WHERE format = ?)"
			+ "AND cards._id NOT IN ("
			+ "SELECT card_id from bannedformat WHERE format = ?) AND cards.special=0";
	/**
	 * Excludes sets whose tournamentValid is 0 and cards banned in the one "?" format. It keeps
	 * only printings with rarity 'C' or 'L'.
	 */
	public static final String PAUPER_FORMAT_WHERE = "cardsets.set_id NOT IN "
			+ "(SELECT _id FROM sets WHERE "
			+ "tournamentValid = 0)"
			+ "AND cards._id NOT IN ("
			+ "SELECT card_id from bannedformat WHERE format = ?) AND "
			+ "cards.special=0 AND (cardsets.rarity = 'C' OR cardsets.rarity = 'L')";
	/**
	 * Same as PAUPER_FORMAT_WHERE without the rarity filter, with one "?" for the format.
	 */
	public static final String ETERNAL_FORMAT_WHERE = "cardsets.set_id NOT IN "
			+ "(SELECT _id FROM sets WHERE "
			+ "tournamentValid = 0)"
			+ "AND cards._id NOT IN ("
			+ "SELECT card_id from bannedformat WHERE format = ?) AND cards.special=0";
	public static final String ONLY_VALID_SETS_WHERE = "cardsets.set_id NOT IN (SELECT _id FROM sets WHERE "
			+ "tournamentValid = 0)";
	/**
	 * Null until createAuthority runs.
	 */
	private static UriMatcher sUriMatcher;
	/**
	 * Codes returned by sUriMatcher.match. NO_MATCH (-1) falls into the default branches and
	 * throws.
	 */
	private static final int CARDS = 1;
	private static final int CARD = 2;
	private static final int SETS = 3;
	private static final int SET = 4;
	private static final int CARDSET = 5;
	private static final int SUGGESTIONS = 6;
	private static final int ADVANCED = 7;
	private static final int SETSFORMAT = 8;
	private static final int BANNEDFORMAT = 9;

	private MtgSqlLiteOpen mHelper;

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Deleting is not supported
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		String ret;
		// Only card URIs have MIME types, and suggestions report the directory type. Sets,
		// cardsets, advanced and format URIs throw.
		switch (sUriMatcher.match(uri)) {
		case CARDS:
		case SUGGESTIONS:
			ret = Cards.CONTENT_TYPE;
			break;
		case CARD:
			ret = Cards.CONTENT_ITEM_TYPE;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return ret;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		Uri retUri = null;
		if (sUriMatcher.match(uri) != CARDS) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Missing values, or a missing name, type or cost, return null without touching the
		// database instead of throwing.
		if (initialValues == null || !initialValues.containsKey(Cards.NAME) || !initialValues.containsKey(Cards.TYPE)
				|| !initialValues.containsKey(Cards.COST)) {
			return retUri;
		}

		// Writes into the caller's ContentValues so that text is never stored as NULL.
		if (!initialValues.containsKey(Cards.TEXT)) {
			initialValues.put(Cards.TEXT, "");
		}
		// NAME is the nullColumnHack. insert returns -1 on failure, so any row id that is not
		// positive is thrown below as SQLException.
		long rowId = mHelper.getWritableDatabase().insert(MtgSqlLiteOpen.CARDS_TABLE_NAME, Cards.NAME, initialValues);

		if (rowId > 0) {
			retUri = ContentUris.withAppendedId(Cards.getContentUri(), rowId);
			getContext().getContentResolver().notifyChange(retUri, null);
			return retUri;
		}

		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public boolean onCreate() {
		// Constructing the helper may copy the bundled database from assets on this thread.
		mHelper = new MtgSqlLiteOpen(getContext());
		// The provider may be called before any screen or getContentUri has run in this process,
		// so the authority and matcher are built here when still missing.
		if (mAuthority == null) {
			if (MtgBaseBaseActivity.context == null) {
				MtgBaseBaseActivity.context = getContext();
			}
			mAuthority = createAuthority();
		}
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = mHelper.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		switch (sUriMatcher.match(uri)) {
		case CARDS:
			qb.setTables(MtgSqlLiteOpen.CARDS_TABLE_NAME);
			break;
		case CARD:
			qb.setTables(MtgSqlLiteOpen.CARDS_TABLE_NAME);
			// Segment 1 is the numeric id matched by "#", so "cards/42" gives "_id=42".
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case SETS:
			qb.setTables(MtgSqlLiteOpen.SETS_TABLE_NAME);
			break;
		case SET:
			qb.setTables(MtgSqlLiteOpen.SETS_TABLE_NAME);
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case CARDSET:
			qb.setTables(MtgSqlLiteOpen.CARDSETS_TABLE_NAME);
			break;
		case SETSFORMAT:
			// The tables are joined implicitly, and appendWhere supplies the join condition. The
			// caller's selection is ANDed after it. DISTINCT drops rows the join repeats for
			// identical projected values.
			qb.setTables(MtgSqlLiteOpen.SETS_FORMAT_TABLE_NAME + "," + MtgSqlLiteOpen.SETS_TABLE_NAME);
			qb.appendWhere(MtgSqlLiteOpen.SETS_FORMAT_TABLE_NAME + ".set_id = " + MtgSqlLiteOpen.SETS_TABLE_NAME
					+ "._id");
			qb.setDistinct(true);
			break;
		case BANNEDFORMAT:
			qb.setTables(MtgSqlLiteOpen.BANNED_FORMAT_TABLE_NAME + "," + MtgSqlLiteOpen.CARDS_TABLE_NAME);
			qb.appendWhere(MtgSqlLiteOpen.BANNED_FORMAT_TABLE_NAME + ".card_id = " + MtgSqlLiteOpen.CARDS_TABLE_NAME
					+ "._id");
			qb.setDistinct(true);
			break;
		case SUGGESTIONS:
			// The term may match anywhere in the name, so "bolt" becomes "%bolt%". Because it is
			// bound as an argument, any % or _ in the term still act as wildcards.
			String param = "%" + uri.getLastPathSegment() + "%";
			String[] arg = { param };
			qb.setTables(MtgSqlLiteOpen.CARDS_TABLE_NAME);
			// Maps the columns SearchManager expects onto card columns: name becomes text 1 and
			// intent data, and type becomes text 2.
			Map<String, String> projectMap = new HashMap<String, String>();
			projectMap.put(BaseColumns._ID, BaseColumns._ID);
			projectMap.put(Cards.NAME, Cards.NAME);
			projectMap.put(SearchManager.SUGGEST_COLUMN_TEXT_1, Cards.NAME + " AS "
					+ SearchManager.SUGGEST_COLUMN_TEXT_1);
			projectMap.put(SearchManager.SUGGEST_COLUMN_TEXT_2, Cards.TYPE + " AS "
					+ SearchManager.SUGGEST_COLUMN_TEXT_2);
			projectMap.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA, Cards.NAME + " AS "
					+ SearchManager.SUGGEST_COLUMN_INTENT_DATA);

			qb.setProjectionMap(projectMap);
			// The caller's selection and selectionArgs are ignored here. Returning early skips
			// setNotificationUri below.
			return qb.query(db, projection, Cards.NAME + " Like ?", arg, null, null, sortOrder);
		case ADVANCED:
			// Joins every card to each of its printings, and the *_WHERE constants above are
			// written against this join. DISTINCT collapses printings only when the projection
			// holds no per-printing columns.
			qb.setTables(MtgSqlLiteOpen.CARDS_TABLE_NAME + "," + MtgSqlLiteOpen.CARDSETS_TABLE_NAME);
			qb.appendWhere(MtgSqlLiteOpen.CARDS_TABLE_NAME + "._id = " + MtgSqlLiteOpen.CARDSETS_TABLE_NAME + "."
					+ CardSets.CARD_ID);
			qb.setDistinct(true);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
		// Make sure that potential listeners are getting notified
		c.setNotificationUri(getContext().getContentResolver(), uri);

		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Updating is not supported
		return 0;
	}
}
