/*
 * Exposes the app's SQLite tables to other components as an Android ContentProvider, using one
 * authority and a static UriMatcher that maps path names to integer codes. query, insert, update,
 * delete and getType each switch on the matched code to choose a table, and all of them reach the
 * database through the SQLiteOpenHelper subclass created in onCreate. The nested column classes
 * hold table names, column names, MIME types and lazily built content URIs. Each getContentUri
 * fills sAuthority and the matcher if onCreate has not done so yet, so those two statics are set
 * by whichever code path runs first. Inserts notify observers of the new row URI, and query
 * cursors watch the requested URI. Three stats paths run grouped queries over the games table
 * instead of reading one table directly.
 */
package net.brisavia.android.mtg.sql;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.utils.MtgBaseBaseActivity;

public class MtgTrackerContentProvider extends ContentProvider {

  /**
   * Each exception message ends with the offending URI appended, as in "Unknown URI " plus uri.
   */
  private static final String UNKNOWN_URI_ERROR = "Unknown URI ";
  private static final String FAILED_TO_INSERT_ROW_ERROR =
      "Failed to insert row into ";

  /**
   * Created per provider instance in onCreate. Every operation below asks it for a readable or
   * writable database, so no method may run before onCreate.
   */
  private MtgTrackerSqlLiteOpen mHelper;
  /**
   * Shared by all instances and by the nested classes. It is null until populateUriMatcher runs.
   * match returns UriMatcher.NO_MATCH for a path that was not registered, and each switch sends
   * that to its default branch.
   */
  private static UriMatcher sUriMatcher;
  /**
   * Read from the app_cp_auth string resource on first use. The matcher registrations and every
   * content URI built below use this value, so they must agree for URIs to route.
   */
  private static String sAuthority;

  /**
   * Codes need only be distinct among the registered paths. No switch depends on their order or on
   * the gaps between them.
   */
  protected static final int GAMES = 1;
  protected static final int DECKS = 3;
  protected static final int DECKCARDS = 5;
  protected static final int PLAYERS = 7;
  protected static final int DECKSPLAYER = 4;
  protected static final int CARD_LIST = 8;
  protected static final int TCGPLAYER_PRICES = 9;
  protected static final int CARDSHARK_PRICES = 14;
  protected static final int STATS_BY_OPPONENT = 10;
  protected static final int STATS_BY_DECK = 11;
  protected static final int STATS_BY_OPPONENT_DECK = 12;
  protected static final int TRADES = 13;
  protected static final int CARD_LIST_LIST = 15;

  public static void populateUriMatcher(){
	  sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	  sUriMatcher.addURI(sAuthority, "games", GAMES);
	  sUriMatcher.addURI(sAuthority, "decks", DECKS);
	  sUriMatcher.addURI(sAuthority, "deckcards", DECKCARDS);
	  sUriMatcher.addURI(sAuthority, "players", PLAYERS);
	  sUriMatcher.addURI(sAuthority, "decksplayer", DECKSPLAYER);
	  // The path is the table name "cardsList", the same string CardsCardList.getContentUri
	  // appends, so the two stay aligned through one method.
	  sUriMatcher.addURI(sAuthority, CardsCardList.getTableName(), CARD_LIST);
	  sUriMatcher.addURI(sAuthority, "prices", TCGPLAYER_PRICES);
	  sUriMatcher.addURI(sAuthority, "csprices", CARDSHARK_PRICES);
	  sUriMatcher.addURI(sAuthority, "stats_opponent", STATS_BY_OPPONENT);
	  sUriMatcher.addURI(sAuthority, "stats_deck", STATS_BY_DECK);
	  sUriMatcher.addURI(sAuthority,
	                     "stats_opponent_deck", STATS_BY_OPPONENT_DECK);
	  sUriMatcher.addURI(sAuthority, "trades", TRADES);
	  sUriMatcher.addURI(sAuthority, CardLists.getTableName(), CARD_LIST_LIST);
  }

  /**
   * Builds the helper every time, but initializes the authority and matcher only if no
   * getContentUri call has done it first. Always returns true.
   */
  @Override
  public boolean onCreate() {
    mHelper = new MtgTrackerSqlLiteOpen(getContext());

    if(sAuthority == null){
    	sAuthority = getContext().getString(R.string.app_cp_auth);
    	populateUriMatcher();
    }

    return true;
  }

  /**
   * Passes selection and its arguments straight to SQLiteDatabase.delete and returns the affected
   * row count. A null selection deletes every row of the chosen table. The three stats codes have
   * no case, so they throw like unknown URIs.
   */
  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    SQLiteDatabase db = mHelper.getWritableDatabase();
    int count;

    switch (sUriMatcher.match(uri)) {
    case GAMES:
      count = db.delete(Games.TABLE_NAME, selection, selectionArgs);
      break;

    case DECKS:
      count = db.delete(Decks.TABLE_NAME, selection, selectionArgs);
      break;

    case DECKCARDS:
      count = db.delete(DeckCards.TABLE_NAME, selection, selectionArgs);
      break;

    case PLAYERS:
      count = db.delete(Players.TABLE_NAME, selection, selectionArgs);
      break;

    case DECKSPLAYER:
      count = db.delete(DecksPlayer.TABLE_NAME, selection, selectionArgs);
      break;

    case CARD_LIST:
      count = db.delete(CardsCardList.getTableName(), selection, selectionArgs);
      break;

   case TCGPLAYER_PRICES:
     count = db.delete(TcgPlayerPrices.TABLE_NAME, selection, selectionArgs);
     break;

   case TRADES:
     count = db.delete(Trades.TABLE_NAME, selection, selectionArgs);
     break;

   case CARDSHARK_PRICES:
     count = db.delete(CardSharkPrices.TABLE_NAME, selection, selectionArgs);
     break;
   case CARD_LIST_LIST:
     count = db.delete(CardLists.getTableName(), selection, selectionArgs);
     break;

    default:
      throw new IllegalArgumentException(UNKNOWN_URI_ERROR + uri);
    }

    return count;
  }

  /**
   * Returns only the directory MIME type of each table. The stats codes throw
   * IllegalArgumentException here.
   */
  @Override
  public String getType(Uri uri) {
    String type;
    switch (sUriMatcher.match(uri)) {
    case GAMES:
      type = Games.CONTENT_TYPE;
      break;

    case DECKS:
      type = Decks.CONTENT_TYPE;
      break;

    case DECKCARDS:
      type = DeckCards.CONTENT_TYPE;
      break;

    case PLAYERS:
      type = Players.CONTENT_TYPE;
      break;

    case DECKSPLAYER:
      type = DecksPlayer.CONTENT_TYPE;
      break;

    case CARD_LIST:
      type = CardsCardList.CONTENT_TYPE;
      break;

    case TCGPLAYER_PRICES:
      type = TcgPlayerPrices.CONTENT_TYPE;
      break;

    case TRADES:
      type = Trades.CONTENT_TYPE;
      break;

    case CARDSHARK_PRICES:
      type = CardSharkPrices.CONTENT_TYPE;
      break;

    case CARD_LIST_LIST:
      type = CardLists.CONTENT_TYPE;
      break;

    default:
      throw new IllegalArgumentException(UNKNOWN_URI_ERROR + uri);
    }

    return type;
  }

  /**
   * Dispatches to one helper per table. Each helper returns the new row's URI or throws
   * SQLException, and the stats codes and unknown paths throw IllegalArgumentException.
   */
  @Override
  public Uri insert(Uri uri, ContentValues values) {
    Uri url;
    switch (sUriMatcher.match(uri)) {
    case GAMES:
      url = insertGame(uri, values);
      break;

    case DECKS:
      url = insertDeck(uri, values);
      break;

    case DECKCARDS:
      url = insertCardInDeck(uri, values);
      break;

    case PLAYERS:
      url = insertPlayer(uri, values);
      break;

    case DECKSPLAYER:
      url = insertDeckToPlayer(uri, values);
      break;

    case CARD_LIST:
      url = insertCardInCardList(uri, values);
      break;

  case TCGPLAYER_PRICES:
    url = insertTcgPlayerCardPriceDetails(uri, values);
    break;

   case TRADES:
     url = insertTrade(uri, values);
     break;

   case CARDSHARK_PRICES:
     url = insertCardSharkCardPriceDetails(uri, values);
     break;

   case CARD_LIST_LIST:
     url = insertCardList(uri, values);
     break;

    default:
      throw new IllegalArgumentException(UNKNOWN_URI_ERROR + uri);
    }

    return url;
  }

  /**
   * Shared insert pattern: SQLiteDatabase.insert returns the new rowid, or -1 on failure. A
   * positive id is appended to the table's content URI, observers are notified, and that URI is
   * returned. Otherwise SQLException is thrown.
   */
  private Uri insertTrade(Uri uri, ContentValues values) {
    SQLiteDatabase db = mHelper.getWritableDatabase();
    // The second argument is the null-column hack. If values is empty, SQLite inserts NULL into
    // _ID so the statement still has a column.
    long rowId = db.insert(Trades.TABLE_NAME, Trades._ID,  values);

    if (rowId > 0) {
      Uri rowUri = ContentUris.withAppendedId(Trades.getContentUri(), rowId);
      // A null observer means no registered observer is skipped. Observers on this row URI, or on
      // the table URI with descendants enabled, receive the change.
      getContext().getContentResolver().notifyChange(rowUri, null);
      return rowUri;
    }

    throw new SQLException(FAILED_TO_INSERT_ROW_ERROR + uri);
   }

  /**
   * Same insert pattern as insertTrade, for the link table that pairs players with decks.
   */
  private Uri insertDeckToPlayer(Uri uri, ContentValues values) {
    SQLiteDatabase db = mHelper.getWritableDatabase();
    long rowId = db.insert(DecksPlayer.TABLE_NAME, DecksPlayer._ID, values);

    if (rowId > 0) {
      Uri rowUri = ContentUris.withAppendedId(DecksPlayer.getContentUri(), rowId);
      getContext().getContentResolver().notifyChange(rowUri, null);
      return rowUri;
    }

    throw new SQLException(FAILED_TO_INSERT_ROW_ERROR + uri);
  }

  private Uri insertPlayer(Uri uri, ContentValues values) {
    SQLiteDatabase db = mHelper.getWritableDatabase();
    long rowId = db.insert(Players.TABLE_NAME, Players._ID,  values);

    if (rowId > 0) {
      Uri rowUri = ContentUris.withAppendedId(Players.getContentUri(), rowId);
      getContext().getContentResolver().notifyChange(rowUri, null);
      return rowUri;
    }

    throw new SQLException(FAILED_TO_INSERT_ROW_ERROR + uri);
  }

  /**
   * Same pattern as insertTrade, writing to the "prices" table.
   */
  private Uri insertTcgPlayerCardPriceDetails(Uri uri, ContentValues values) {
    SQLiteDatabase db = mHelper.getWritableDatabase();
    long rowId = db.insert(TcgPlayerPrices.TABLE_NAME, TcgPlayerPrices._ID,  values);

    if (rowId > 0) {
      Uri rowUri = ContentUris.withAppendedId(TcgPlayerPrices.getContentUri(), rowId);
      getContext().getContentResolver().notifyChange(rowUri, null);
      return rowUri;
    }

    throw new SQLException(FAILED_TO_INSERT_ROW_ERROR + uri);
  }

  /**
   * Same pattern as insertTrade, writing to the "csprices" table.
   */
  private Uri insertCardSharkCardPriceDetails(Uri uri, ContentValues values) {
    SQLiteDatabase db = mHelper.getWritableDatabase();
    long rowId = db.insert(CardSharkPrices.TABLE_NAME, CardSharkPrices._ID,  values);

    if (rowId > 0) {
      Uri rowUri = ContentUris.withAppendedId(CardSharkPrices.getContentUri(), rowId);
      getContext().getContentResolver().notifyChange(rowUri, null);
      return rowUri;
    }

    throw new SQLException(FAILED_TO_INSERT_ROW_ERROR + uri);
  }

  /**
   * The table name comes from getTableName, the same source used by the matcher and by getType.
   */
  private Uri insertCardInCardList(Uri uri, ContentValues values) {
    SQLiteDatabase db = mHelper.getWritableDatabase();
    long rowId = db.insert(CardsCardList.getTableName(), CardsCardList._ID, values);

    if (rowId > 0) {
      Uri rowUri =
          ContentUris.withAppendedId(CardsCardList.getContentUri(), rowId);
      getContext().getContentResolver().notifyChange(rowUri, null);
      return rowUri;
    }

    throw new SQLException(FAILED_TO_INSERT_ROW_ERROR + uri);
  }

  /**
   * Inserts a row into the table that holds the card lists themselves, whose entries live in
   * cardsList.
   */
  private Uri insertCardList(Uri uri, ContentValues values) {
    SQLiteDatabase db = mHelper.getWritableDatabase();
    long rowId =
        db.insert(CardLists.getTableName(), CardLists._ID,
                  values);

    if (rowId > 0) {
      Uri rowUri =
          ContentUris.withAppendedId(CardLists.getContentUri(), rowId);
      getContext().getContentResolver().notifyChange(rowUri, null);
      return rowUri;
    }

    throw new SQLException(FAILED_TO_INSERT_ROW_ERROR + uri);
  }

  private Uri insertCardInDeck(Uri uri, ContentValues values) {
    SQLiteDatabase db = mHelper.getWritableDatabase();
    // Here the null-column hack is deck_id rather than _ID, so empty values yield a row whose
    // deck_id is NULL.
    long rowId = db.insert(DeckCards.TABLE_NAME, DeckCards.DECK_ID, values);

    if (rowId > 0) {
      Uri rowUri =
          ContentUris.withAppendedId(DeckCards.getContentUri(), rowId);
      getContext().getContentResolver().notifyChange(rowUri, null);
      return rowUri;
    }

    throw new SQLException(FAILED_TO_INSERT_ROW_ERROR + uri);
  }

  private Uri insertDeck(Uri uri, ContentValues values) {
    SQLiteDatabase db = mHelper.getWritableDatabase();
    // The null-column hack is the name column, so empty values insert a deck with a NULL name.
    long rowId = db.insert(Decks.TABLE_NAME, Decks.NAME, values);

    if (rowId > 0) {
      Uri rowUri = ContentUris.withAppendedId(Decks.getContentUri(), rowId);
      getContext().getContentResolver().notifyChange(rowUri, null);
      return rowUri;
    }

    throw new SQLException(FAILED_TO_INSERT_ROW_ERROR + uri);
  }

  /**
   * This is the only insert helper that checks for null values. It returns null without touching
   * the database in that case, and otherwise follows the pattern of the other helpers.
   */
  private Uri insertGame(Uri uri, ContentValues values) {
    Uri rowUri = null;

    if (values != null) {
      SQLiteDatabase db = mHelper.getWritableDatabase();
      // The event column serves as the null-column hack for empty values.
      long rowId = db.insert(Games.TABLE_NAME, Games.EVENT, values);

      if (rowId > 0) {
        rowUri = ContentUris.withAppendedId(Games.getContentUri(), rowId);
        getContext().getContentResolver().notifyChange(rowUri, null);
      }

      else {
        throw new SQLException(FAILED_TO_INSERT_ROW_ERROR + uri);
      }
    }

    return rowUri;
  }

  /**
   * Table cases configure the query builder and fall through to one shared query. The stats cases
   * return early through queryStats, and unknown paths throw.
   */
  @Override
  public Cursor query(Uri uri, String[] projection, String selection,
                      String[] selectionArgs, String sortOrder) {
    SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
    Cursor c;

    if(sUriMatcher == null){
    	getContext();
    }

    switch (sUriMatcher.match(uri)) {
    case GAMES:
      // This inner join drops games whose opponent_id has no matching players row. Columns that
      // exist in both tables, such as _id, must be written with their table prefix in the
      // projection and selection.
      qb.setTables(Games.TABLE_NAME + " INNER JOIN " + Players.TABLE_NAME
          + " ON " + Games.TABLE_NAME + "." + Games.OPPONENT_ID + " = "
          + Players.TABLE_NAME + "." + Players._ID);
      break;

    case DECKS:
      qb.setTables(Decks.TABLE_NAME);
      break;

    case DECKCARDS:
      qb.setTables(DeckCards.TABLE_NAME);
      break;

    case PLAYERS:
      qb.setTables(Players.TABLE_NAME);
      break;

    case DECKSPLAYER:
      // This joins each player-deck link to its deck row. Column names shared by both tables, such
      // as _id, need a table prefix.
      qb.setTables(DecksPlayer.TABLE_NAME + " INNER JOIN " + Decks.TABLE_NAME
          + " ON " + DecksPlayer.TABLE_NAME + "." + DecksPlayer.DECK_ID
          + " = " + Decks.TABLE_NAME + "." + Decks._ID);
      break;

    case CARD_LIST:
      qb.setTables(CardsCardList.getTableName());
      break;

   case STATS_BY_OPPONENT:
     // The first projection entry becomes the GROUP BY column, so projection must be non-null and
     // non-empty. For example, projection {"opponent", "count(*)"} groups games by opponent and
     // counts each group.
     return queryStats(uri, projection, projection[0], selection, selectionArgs,
                       sortOrder);

   case STATS_BY_DECK:
     return queryStats(uri, projection, projection[0], selection, selectionArgs,
                       sortOrder);

   case STATS_BY_OPPONENT_DECK:
     return queryStats(uri, projection, projection[0], selection, selectionArgs,
                       sortOrder);

   case TCGPLAYER_PRICES:
     qb.setTables(TcgPlayerPrices.TABLE_NAME);
     break;

   case TRADES:
     qb.setTables(Trades.TABLE_NAME);
     break;

   case CARDSHARK_PRICES:
     qb.setTables(CardSharkPrices.TABLE_NAME);
     break;

   case CARD_LIST_LIST:
     qb.setTables(CardLists.getTableName());
     break;

    default:
      throw new IllegalArgumentException(UNKNOWN_URI_ERROR + uri);
    }
	// Grouping and having are null here, so table paths return plain rows.
	SQLiteDatabase db = mHelper.getReadableDatabase();
    c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    // Registering the request URI lets a notifyChange on that URI, or on an ancestor, tell the
    // cursor's observers that the data changed.
    c.setNotificationUri(getContext().getContentResolver(), uri);

    return c;
  }

  /**
   * Always reads the games table with no join, whatever stats URI was matched. Only groupBy
   * changes the shape of the result, and having stays null. The notification URI is the stats URI,
   * so inserts into games notify on the games URIs, not on this one.
   */
  private Cursor queryStats(Uri uri, String[] projection,
                            String groupBy, String selection,
                            String[] selectionArgs, String sortOrder) {

    Cursor c;

    SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
    qb.setTables(Games.TABLE_NAME);

    c = qb.query(mHelper.getReadableDatabase(), projection, selection,
                 selectionArgs, groupBy, null, sortOrder);
    c.setNotificationUri(getContext().getContentResolver(), uri);

    return c;
  }

  /**
   * Unlike delete and getType, an unmatched URI, including the stats paths, returns 0 instead of
   * throwing. A null selection updates every row of the chosen table.
   */
  @Override
  public int update(Uri uri, ContentValues values, String selection,
                    String[] selectionArgs) {
    String tableName;
    switch (sUriMatcher.match(uri)) {
    case GAMES:
      tableName = Games.TABLE_NAME;
      break;

    case DECKS:
      tableName = Decks.TABLE_NAME;
      break;

    case DECKCARDS:
      tableName = DeckCards.TABLE_NAME;
      break;

    case PLAYERS:
      tableName = Players.TABLE_NAME;
      break;

    case DECKSPLAYER:
      tableName = DecksPlayer.TABLE_NAME;
      break;

    case CARD_LIST:
      tableName = CardsCardList.getTableName();
      break;

    case TCGPLAYER_PRICES:
      tableName = TcgPlayerPrices.TABLE_NAME;
      break;

    case TRADES:
      tableName = Trades.TABLE_NAME;
      break;

    case CARDSHARK_PRICES:
      tableName = CardSharkPrices.TABLE_NAME;
      break;

   case CARD_LIST_LIST:
     tableName = CardLists.getTableName();
     break;

    default:
      return 0;
    }

    SQLiteDatabase db = mHelper.getWritableDatabase();
    return db.update(tableName, values, selection, selectionArgs);
  }

  /**
   * Base set of columns.
   */
  public abstract static class PlayBaseColumns implements BaseColumns {
    /**
     * These names are camel-case strings such as "cardName", unlike the snake-case columns in
     * DeckCards such as "card_name".
     */
    public static final String CARD_NAME = "cardName";
    public static final String CARD_ID = "cardId";
    public static final String TAP = "tapped";
    public static final String CARD_TYPE = "cardType";
    public static final String CARD_COST = "cardCost";
    public static final String CARD_CMC = "cmc";
    public static final String CARD_TYPE_INT = "cardTypeInt";

    private PlayBaseColumns() {
    }
  }

  /**
   * TABLE_NAME is private but still readable from the enclosing provider, because it is a nested
   * class.
   */
  public static final class Games implements BaseColumns {

    private static final String TABLE_NAME = "games";

    /**
     * Each URI is built once on first request and then reused. They remain valid only as long as
     * sAuthority does not change.
     */
    private static Uri mContentUri, mContentOpponentUri, mContentDeckUri,
        mContentOpponentDeckUri;
    public final static String CONTENT_TYPE =
        ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.brisavia.game";

    public static final String DATE = "date";
    public static final String EVENT = "event";
    public static final String OPPONENT = "opponent";
    public static final String PLAYER = "player";
    public static final String DECK = "deck";
    public static final String WIN = "win";
    public static final String OPPONENT_DECK = "opponent_deck";
    public static final String PLAYER_ID = "player_id";
    public static final String OPPONENT_ID = "opponent_id";

    public static Uri getContentUri() {

    	if(sAuthority == null){
	    	sAuthority = MtgBaseBaseActivity.context.getString(R.string.app_cp_auth);
	    	populateUriMatcher();
    	}

    	if (mContentUri == null) {
        mContentUri = Uri.parse("content://"
            + sAuthority + "/games");
      }

      return mContentUri;
    }


    /**
     * The path stats_opponent maps to STATS_BY_OPPONENT, which query answers with a grouped read
     * of the games table.
     */
    public static Uri getContentUriByOpponent() {
    	if(sAuthority == null){
	    	sAuthority = MtgBaseBaseActivity.context.getString(R.string.app_cp_auth);
	    	populateUriMatcher();
    	}

    	if (mContentOpponentUri == null) {
        mContentOpponentUri = Uri.parse("content://"
            + sAuthority + "/stats_opponent");
      }

      return mContentOpponentUri;
    }

    /**
     * The path stats_deck maps to STATS_BY_DECK, which is grouped by the caller's first projection
     * column.
     */
    public static Uri getContentUriByDeck() {
    	if(sAuthority == null){
	    	sAuthority = MtgBaseBaseActivity.context.getString(R.string.app_cp_auth);
	    	populateUriMatcher();
    	}

    	if (mContentDeckUri == null) {
        mContentDeckUri = Uri.parse("content://"
            + sAuthority + "/stats_deck");
      }

      return mContentDeckUri;
    }

    /**
     * The path stats_opponent_deck maps to STATS_BY_OPPONENT_DECK. Like the other stats paths, it
     * has no getType or update support.
     */
    public static Uri getContentUriByOpponentDeck() {
    	if(sAuthority == null){
	    	sAuthority = MtgBaseBaseActivity.context.getString(R.string.app_cp_auth);
	    	populateUriMatcher();
    	}

    	if (mContentOpponentDeckUri == null) {
        mContentOpponentDeckUri = Uri.parse("content://"
            + sAuthority + "/stats_opponent_deck");
      }

      return mContentOpponentDeckUri;
    }

    private Games() {}
  }

  public static final class Decks implements BaseColumns {
    /**
     * These format codes run consecutively from 0 to 10, with FORMAT_UNKNOWN as 0.
     */
    public static final int FORMAT_UNKNOWN = 0;
    public static final int FORMAT_BLOCK = 1;
    public static final int FORMAT_STANDARD = 2;
    public static final int FORMAT_PAUPER = 3;
    public static final int FORMAT_LEGACY = 4;
    public static final int FORMAT_VINTAGE = 5;
    public static final int FORMAT_EDH = 6;
    public static final int FORMAT_MODERN = 7;
    public static final int FORMAT_TINY_LEADERS = 8;
    public static final int FORMAT_DUEL_COMMANDER = 9;
    public static final int FORMAT_ALL = 10;

    private static final String TABLE_NAME = "decks";

    private static Uri mContentUri;
    public final static String CONTENT_TYPE =
        ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.brisavia.deck";

    public static final String NAME = "name";
    public static final String TYPE = "type";
    public static final String COLORS = "colors";
    public static final String NOTES = "notes";

    public static Uri getContentUri() {

    	if(sAuthority == null){
	    	sAuthority = MtgBaseBaseActivity.context.getString(R.string.app_cp_auth);
	    	populateUriMatcher();
    	}

      if (mContentUri == null) {
        mContentUri = Uri.parse("content://"
            + sAuthority + "/decks");
      }
      return mContentUri;
    }

    // Private constructor to prevent instantiation
    private Decks() {
    }
  }

  public static final class DeckCards implements BaseColumns {

    /**
     * The validity codes assigned are 0, 1, 2 and 4. No constant holds 3.
     */
    public static final int VALIDITY_UNKNOWN = 0;
    public static final int VALIDITY_VALID = 1;
    public static final int VALIDITY_INVALID = 2;
    public static final int VALIDITY_INVALID_COPIES = 4;

    // Spell is generic un-typed card
    public static final int CARDTYPE_SPELL = 0;
    /**
     * These card-type codes run consecutively from 1 to 11, following the 0 defined above.
     */
    public static final int CARDTYPE_LAND = 1;
    public static final int CARDTYPE_CREATURE = 2;
    public static final int CARDTYPE_GENERAL = 3;
    public static final int CARDTYPE_INSTANT = 4;
    public static final int CARDTYPE_ARTIFACT = 5;
    public static final int CARDTYPE_SORCERY = 6;
    public static final int CARDTYPE_ENCHANTMENT = 7;
    public static final int CARDTYPE_PLANESWALKER = 8;
    public static final int CARDTYPE_PLANE = 9;
    public static final int CARDTYPE_SCHEME = 10;
    public static final int CARDTYPE_PHENOMENON = 11;

    private static final String TABLE_NAME = "deckcards";

    private static Uri mContentUri;
    public final static String CONTENT_TYPE =
        ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.brisavia.deckcard";

    public static final String AMOUNT = "amount";
    public static final String SB_AMOUNT = "sb_amount";
    public static final String CARD_ID = "card_id";
    public static final String CARD_NAME = "card_name";
    public static final String CARD_CMC = "card_cmc_int";
    public static final String CARD_COST = "card_cost";
    public static final String CARD_TYPE = "card_type";
    public static final String CARD_TYPE_LINE = "card_type_line";
    public static final String DECK_ID = "deck_id";
    public static final String VALID_IN_FORMAT = "valid_in_format";

    public static Uri getContentUri() {

    	if(sAuthority == null){
	    	sAuthority = MtgBaseBaseActivity.context.getString(R.string.app_cp_auth);
	    	populateUriMatcher();
    	}

      if (mContentUri == null) {
        mContentUri = Uri.parse("content://"
            + sAuthority + "/deckcards");
      }

      return mContentUri;
    }

    // Private constructor to prevent instantiation
    private DeckCards() {
    }
  }

  /**
   * This link table holds player_id and deck_id pairs. query joins it to decks on deck_id.
   */
  public static final class DecksPlayer implements BaseColumns {

    private static final String TABLE_NAME = "decksplayer";

    private static Uri mContentUri;
    public final static String CONTENT_TYPE =
        ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.brisavia.deckplayer";
    public final static String CONTENT_ITEM_TYPE =
        ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.brisavia.deckplayer";

    public static final String PLAYER_ID = "player_id";
    public static final String DECK_ID = "deck_id";

    public static Uri getContentUri() {

    	if(sAuthority == null){
	    	sAuthority = MtgBaseBaseActivity.context.getString(R.string.app_cp_auth);
	    	populateUriMatcher();
    	}

      if (mContentUri == null) {
        mContentUri = Uri.parse("content://"
            + sAuthority + "/decksplayer");
      }

      return mContentUri;
    }

    // Private constructor to prevent instantiation
    private DecksPlayer() {
    }
  }

  public static final class Players implements BaseColumns {

    private static final String TABLE_NAME = "players";

    private static Uri mContentUri;
    public final static String CONTENT_TYPE =
        ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.brisavia.player";
    public final static String CONTENT_ITEM_TYPE =
        ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.brisavia.player";

    public static final String NAME = "name";
    public static final String DCI = "dci";

    public static Uri getContentUri() {

    	if(sAuthority == null){
	    	sAuthority = MtgBaseBaseActivity.context.getString(R.string.app_cp_auth);
	    	populateUriMatcher();
    	}

      if (mContentUri == null) {
        mContentUri = Uri.parse("content://"
            + sAuthority + "/players");
      }

      return mContentUri;
    }

    private Players() {
    }
  }

  /**
   * Column names shared by both price tables, so TcgPlayerPrices.CARD_ID and
   * CardSharkPrices.CARD_ID name the same column string.
   */
  interface Prices extends BaseColumns {
    String CARD_ID = "card_id";
    String SET_ID = "set_id";
    String TIMESTAMP = "timestamp";
  }

  public static final class TcgPlayerPrices implements Prices {

    private static final String TABLE_NAME = "prices";

    private static Uri mContentUri;
    public final static String CONTENT_TYPE =
        ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.brisavia.price";

    public static final String TCGPLAYER_ID = "tcgplayerId";
    public static final String PRICE_LOW = "price_low";
    public static final String PRICE_HI = "price_hi";
    public static final String PRICE_FOIL = "price_foil";
    public static final String PRICE_AVG = "price_avg";
    public static final String URL = "url";

    public static Uri getContentUri() {

    	if(sAuthority == null){
	    	sAuthority = MtgBaseBaseActivity.context.getString(R.string.app_cp_auth);
	    	populateUriMatcher();
    	}

      if (mContentUri == null) {
        mContentUri = Uri.parse("content://"
            + sAuthority + "/prices");
      }

      return mContentUri;
    }

    private TcgPlayerPrices() {
    }
  }

  public static final class CardSharkPrices implements Prices {

    private static final String TABLE_NAME = "csprices";

    private static Uri mContentUri;
    public final static String CONTENT_TYPE =
        ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.brisavia.csprice";

    public static final String PRICE = "price";
    public static final String PRICE_FOIL = "price_foil";
    public static final String URL = "url";

    public static Uri getContentUri() {

    	if(sAuthority == null){
	    	sAuthority = MtgBaseBaseActivity.context.getString(R.string.app_cp_auth);
	    	populateUriMatcher();
    	}

      if (mContentUri == null) {
        mContentUri = Uri.parse("content://"
            + sAuthority + "/csprices");
      }

      return mContentUri;
    }

    private CardSharkPrices() {
    }
  }

  public static final class CardsCardList implements BaseColumns {

    private static final String TABLE_NAME = "cardsList";

    /**
     * These same two values, 0 and 1, are also declared in CardLists.
     */
    public static final int CARDLIST_WISHLIST = 0;
    public static final int CARDLIST_COLLECTION = 1;

    private static Uri mContentUri;
    /**
     * Built from the table name, giving vnd.android.cursor.dir/vnd.brisavia.cardsList. TABLE_NAME
     * is a compile-time constant, so it already holds its value when this initializer calls
     * getTableName.
     */
    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
        + "/" + "vnd.brisavia." + getTableName();
    public final static String CONTENT_ITEM_TYPE =
        ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + "vnd.brisavia." + getTableName();

    public static final String CARD_ID = "card_id";
    public static final String CARD_NAME = "card_name";
    public static final String CARD_TYPE = "card_type";
    public static final String CARD_COST = "card_cost";
    public static final String SET_SHORT_NAME = "set_name";
    public static final String AMOUNT = "amount";
    public static final String LIST_ID = "list_id";

    /**
     * The single source of this table name for the matcher, getType, the CRUD switches and the
     * MIME types. Changing the name moves every route together.
     */
    public static String getTableName(){
    	return TABLE_NAME;
    }

    public static Uri getContentUri() {

    	if(sAuthority == null){
	    	sAuthority = MtgBaseBaseActivity.context.getString(R.string.app_cp_auth);
	    	populateUriMatcher();
    	}

      if (mContentUri == null) {
        mContentUri = Uri.parse("content://"
            + sAuthority + "/" + CardsCardList.getTableName());
      }

      return mContentUri;
    }

    private CardsCardList() {
    }
  }

  /**
   * The trades table carries its own card name, type, cost and set columns alongside card_id.
   */
  public static final class Trades implements BaseColumns {

    private static final String TABLE_NAME = "trades";

    private static Uri mContentUri;
    public final static String CONTENT_TYPE =
        ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.brisavia.trade";
    public final static String CONTENT_ITEM_TYPE =
        ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.brisavia.trade";

    public static final String CARD_ID = "card_id";
    public static final String TRADE_IN = "trade_in";
    public static final String TRADE_OUT = "trade_out";
    public static final String CARD_NAME = "card_name";
    public static final String CARD_TYPE = "card_type";
    public static final String CARD_COST = "card_cost";
    public static final String SET_SHORT_NAME = "set_name";

    public static Uri getContentUri() {

    	if(sAuthority == null){
	    	sAuthority = MtgBaseBaseActivity.context.getString(R.string.app_cp_auth);
	    	populateUriMatcher();
    	}

      if (mContentUri == null) {
        mContentUri = Uri.parse("content://"
            + sAuthority + "/trades");
      }

      return mContentUri;

    }

    // Private constructor to prevent instantiation
    private Trades() {
    }
  }

  /**
   * This table stores the named card lists. Its table name, cardListsList, is also its URI path
   * and the suffix of its MIME type.
   */
  public static final class CardLists implements BaseColumns {

    private static final String TABLE_NAME = "cardListsList";

    public static final int CARDLIST_WISHLIST = 0;
    public static final int CARDLIST_COLLECTION = 1;

    private static Uri mContentUri;
    /**
     * Gives vnd.android.cursor.dir/vnd.brisavia.cardListsList, derived the same way as in
     * CardsCardList.
     */
    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
        + "/" + "vnd.brisavia." + getTableName();
    public final static String CONTENT_ITEM_TYPE =
        ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + "vnd.brisavia." + getTableName();

    public static final String NAME = "name";

    public static String getTableName(){
    	return TABLE_NAME;
    }

    public static Uri getContentUri() {

    	if(sAuthority == null){
	    	sAuthority = MtgBaseBaseActivity.context.getString(R.string.app_cp_auth);
	    	populateUriMatcher();
    	}

      if (mContentUri == null) {
        mContentUri = Uri.parse("content://"
            + sAuthority + "/" + CardLists.getTableName());
      }

      return mContentUri;
    }

    private CardLists() {
    }
  }
}
