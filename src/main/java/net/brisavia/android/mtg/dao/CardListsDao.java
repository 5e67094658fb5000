/*
 * Static helpers over the tracker content provider for card lists. They create, rename, count and
 * delete lists, and read and write the lists' entries in the CardsCardList table, which are keyed
 * by list_id. They also fill in the card data of entries, export a list as text (one "amount
 * [set]name" line per entry) to share or to save on external storage, and keep the last opened
 * list id in the default shared preferences. Methods that open a cursor close it before returning,
 * except getAllCardListsCursor, whose caller owns the cursor.
 */
package net.brisavia.android.mtg.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.search.CardUtils;
import net.brisavia.android.mtg.sql.MtgTrackerContentProvider;

public final class CardListsDao {

	/**
	 * Preference key for the last opened list id, stored as a long; only getLatestCardListId and
	 * setLatestCardList use it.
	 */
	private static final String LATEST_CARD_LIST = "net.shaafi.android.mtg.last.opened.cardList.id.long";

	private CardListsDao() {

	}

	/**
	 * Returns every card list row with no projection, filter or sort; the caller must close the
	 * cursor.
	 */
	public static Cursor getAllCardListsCursor(ContentResolver contentResolver) {
		return contentResolver.query(
				MtgTrackerContentProvider.CardLists.getContentUri(), null,
				null, null, null);
	}

	public static void deleteCardList(ContentResolver contentResolver, long cardListId) {
		String where = "_id = ?";
		// One argument array serves both deletes, since each binds its single placeholder to the
		// list id.
		String[] selectionArgs = { String.valueOf(cardListId) };
		// Entries are removed by list_id first, then the list row itself by _id.
		contentResolver
				.delete(MtgTrackerContentProvider.CardsCardList
						.getContentUri(), "list_id = ?", selectionArgs);
		contentResolver.delete(
				MtgTrackerContentProvider.CardLists.getContentUri(), where,
				selectionArgs);
	}

	public static long createNewList(ContentResolver contentResolver, String cardList) {
		// Create the new card list
		ContentValues values = new ContentValues();
		values.put("name", cardList);
		// The new row id is read from the last path segment of the returned Uri, so a Uri ending
		// in "/7" yields 7.
		Uri uri = contentResolver.insert(
				MtgTrackerContentProvider.CardLists.getContentUri(), values);
		// Recover the id of the new list that was created
		return Long.parseLong(uri.getLastPathSegment());
	}

	public static String getCardListName(Context context, long cardListId) {
		String cardListName;
		// The two reserved list ids map to localized strings without any query.
		if (cardListId == MtgTrackerContentProvider.CardLists.CARDLIST_COLLECTION) {
			cardListName = context.getString(R.string.collection);
		} else if (cardListId == MtgTrackerContentProvider.CardLists.CARDLIST_WISHLIST) {
			cardListName = context.getString(R.string.wishlist);
		} else {
			ContentResolver contentResolver = context
					.getContentResolver();
			String[] projection = { "name" };
			String where = "_id = ?";
			String[] selectionArgs = { String.valueOf(cardListId) };
			Cursor cursor = contentResolver
					.query(MtgTrackerContentProvider.CardLists.getContentUri(),
							projection, where, selectionArgs, null);
			if (cursor.moveToFirst()) {
				cardListName = cursor.getString(0);
			}else{
				// An id with no matching row yields an empty name instead of null.
				cardListName = "";
			}
			cursor.close();
			
		}
		return cardListName;
	}
	

	/**
	 * Fills in the card id, type and cost of every card list entry of the cursor
	 * that can be matched to a known card.
	 * 
	 * @param cursor
	 *            - Card list entries to update
	 */
	public static void updateCardType(Context context, Cursor cursor) {
		int cardNameColumn = cursor
				.getColumnIndex("card_name");
		int idColumn = cursor.getColumnIndex("_id");
		int cardIdColumn = cursor.getColumnIndex("card_id");
		// Iterates with moveToNext from the cursor's current position, so the cursor must sit
		// before its first row (as after a fresh query) or the earlier rows are skipped.
		while(cursor.moveToNext()){
			String cardName;
			String cardId = cursor.getString(cardIdColumn);
			cardName = cursor.getString(cardNameColumn);
			long entryId = cursor.getLong(idColumn);
			Cursor cursorCard;
			String cardType = "";
			String cardCost = "";
			// A stored id other than "0" is looked up directly. Otherwise the card is matched by
			// name and cardId becomes "0", which turns a null id into the "not yet known" marker
			// used below.
			if(cardId!=null&&!cardId.equals("0")){
				cursorCard = CardUtils
				.getCardCursorById(context, cardId);
			}else{
				cursorCard = CardUtils.getCardCursorByName(
						context, cardName);
				cardId = "0";
			}
			
			// Only a single match is used; zero or several matches leave type and cost empty.
			if(cursorCard.getCount() == 1){
				cursorCard.moveToFirst();
				// The id is taken from the matched card only when the entry had none; a stored id
				// is kept.
				if(cardId==null||cardId.equals("0")){
					cardId = cursorCard.getString(cursorCard.getColumnIndex("_id"));
				}
				cardType = cursorCard.getString(cursorCard
						.getColumnIndex("type"));
				cardCost = cursorCard.getString(cursorCard
						.getColumnIndex("cost"));
			}
			cursorCard.close();
			// Entries still at "0" are not written. An entry with a stored id but no single match
			// is written with empty type and cost.
			if(!cardId.equals("0")){
				ContentValues values = new ContentValues();
				values.put("card_id", cardId);
				values.put("card_type", cardType);
				values.put("card_cost", cardCost);
				context.getContentResolver().update(
						MtgTrackerContentProvider.CardsCardList.getContentUri(),
						values, "_id = " + entryId, null);
			}
			
		}
		
	}	


	
	
/*----------------------------
 * Card List string
 ----------------------------*/
	public static String getCardListAsString(Cursor cardListCursor) {
		return getCardListAsStringBuffer(cardListCursor).toString();
	}

	/**
	 * Loads every entry of the list, formats it with getCardListAsStringBuffer and closes the
	 * cursor.
	 */
	public static String getCardListAsString(Context context, long cardListId) {
		String result;
		// Open the cursor from DB
		ContentResolver contentResolver = context
				.getContentResolver();
		String where = "list_id = ?";
		String[] selectionArgs = { String.valueOf(cardListId) };
		Cursor cardListCursor = contentResolver.query(MtgTrackerContentProvider.CardsCardList
				.getContentUri(), null, where, selectionArgs, null);
		result = getCardListAsString(cardListCursor);
		cardListCursor.close();
		return result;
	}
	
	/**
	 * Builds one line per row as amount, space, optional "[set]" and name. For example amount "4",
	 * set "ABC" and name "Bolt" give "4 [ABC]Bolt\n", and with a null or empty set they give "4
	 * Bolt\n".
	 */
	private static StringBuffer getCardListAsStringBuffer(Cursor cardListCursor) {
		StringBuffer cardListData = new StringBuffer();
		int amountColumn = cardListCursor.getColumnIndex("amount");
		int cardNameColumn = cardListCursor.getColumnIndex("card_name");
		int setNameColumn = cardListCursor.getColumnIndex("set_name");
		for(int i = 0 ; i< cardListCursor.getCount();i++){
			// Positions by index, so the result does not depend on where the cursor was left.
			cardListCursor.moveToPosition(i);
			String setName;
			setName = cardListCursor.getString(setNameColumn);
			cardListData.append(cardListCursor.getString(amountColumn));
			cardListData.append(" ");
			if (setName != null && setName.length() > 0) {
				cardListData.append("[");
				cardListData.append(setName);
				cardListData.append("]");
			}
			cardListData.append(cardListCursor.getString(cardNameColumn));
			cardListData.append("\n");
		}
		return cardListData;
	}	

	public static void saveCardList(Context context, long cardListId) {

		String listName = getCardListName(context, cardListId);
		
		// The analytics event is sent before storage is checked, so it is recorded even when
		// saving fails.
		GoogleAnalyticsTracker.getInstance().trackEvent(
				"list", "save", listName, 1);

		String state = Environment.getExternalStorageState();
		// The check uses contains, not equals, on the storage state string.
		if (state.contains(Environment.MEDIA_MOUNTED)) {
			File sdcardDir = Environment.getExternalStorageDirectory();
			File dest = new File(sdcardDir, "mtgtracker");
			// The result of mkdir is ignored; an existing directory is reused.
			dest.mkdir();
			// The file is named after the list, so saving the same list again overwrites the
			// earlier file.
			File savedFile = new File(dest, listName);
			try {
				saveCardListOnStream(savedFile, context, cardListId);
				Toast.makeText(
						context,
						String.format(context.getString(R.string.toast_deck_saved),
								savedFile.getPath()), Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				Toast.makeText(context,
						context.getText(R.string.toast_no_sdcard_error),
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(context,
					context.getText(R.string.toast_no_sdcard_error),
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Queries the list's entries and closes the cursor in finally, even if writing throws.
	 */
	private static void saveCardListOnStream(File savedFile, Context context, long cardListId)
	throws IOException {
		ContentResolver contentResolver = context.getContentResolver();
		String where = "list_id = ?";
		String[] selectionArgs = { String.valueOf(cardListId) };
		Cursor cardListCursor = contentResolver.query(MtgTrackerContentProvider.CardsCardList
				.getContentUri(), null, where, selectionArgs, null);
		try {
			saveCardListOnStream(cardListCursor, savedFile);
		} finally {
			cardListCursor.close();
		}
	}
	
	
	/**
	 * Writes the same line format as getCardListAsStringBuffer, flushes after each line and closes
	 * the writer in finally.
	 */
	private static void saveCardListOnStream(Cursor cardListCursor,  File savedFile)
			throws IOException {
		FileWriter out = new FileWriter(savedFile);
		try {
			int amountColumn = cardListCursor.getColumnIndex("amount");
			int cardNameColumn = cardListCursor.getColumnIndex("card_name");
			int setNameColumn = cardListCursor.getColumnIndex("set_name");
			for(int i = 0 ; i< cardListCursor.getCount();i++){
				cardListCursor.moveToPosition(i);
				String setName;
				setName = cardListCursor.getString(setNameColumn);
				out.append(cardListCursor.getString(amountColumn));
				out.append(" ");
				if (setName != null && setName.length() > 0) {
					out.append("[");
					out.append(setName);
					out.append("]");
				}
				out.append(cardListCursor.getString(cardNameColumn));
				out.append("\n");
				out.flush();
			}
		} finally {
			out.close();
		}

	}

	
	public static void shareCardList(Context context, long cardListId) {
		String listName = getCardListName(context, cardListId);
		GoogleAnalyticsTracker.getInstance().trackEvent(
				"list", "share", listName, 1);
		// The whole list is sent as plain text through a chooser with no title.
		String cardList = getCardListAsString(context, cardListId);
		// Share Intent
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, cardList);
		context.startActivity(Intent.createChooser(shareIntent, null));
	}

	public static int getNumCardLists(ContentResolver contentResolver) {
		Cursor cardListsCursor = contentResolver.query(
				MtgTrackerContentProvider.CardLists.getContentUri(),
				null, null, null, null);
		// Counts lists by fetching every row.
		int numLists = cardListsCursor.getCount();
		cardListsCursor.close();
		return numLists;
	}

	public static long getLatestCardListId(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// -1 is returned when no list has been stored yet.
		long defaultValue = -1;
		return sharedPreferences.getLong(LATEST_CARD_LIST,
				defaultValue);
	}

	public static void setLatestCardList(Context context, long cardListId) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		Editor editor = sharedPreferences.edit();
		editor.putLong(LATEST_CARD_LIST, cardListId);
		// commit writes synchronously; its success flag is not checked.
		editor.commit();
	}

/*----------------------------
 * Card lists table
 ----------------------------*/
	public static void saveCardListName(Context context, long cardListId,
			String cardListName) {
		ContentValues values = new ContentValues();
		values.put("name", cardListName);
		String where = "_id = ?";
		String[] selectionArgs = { String.valueOf(cardListId) };
		// Renames only the row whose _id matches; an unknown id updates nothing.
		context.getContentResolver().update(
				MtgTrackerContentProvider.CardLists.getContentUri(), values,
				where, selectionArgs);
	}

	public static int getTotalCardsOfList(Context context, long listId) {
		ContentResolver cr = context.getContentResolver();
		String where = "list_id = ?";
		String[] selectionArgs = { String.valueOf(listId) };
		Cursor cursor = cr.query(
				MtgTrackerContentProvider.CardsCardList.getContentUri(),
				null, where, selectionArgs, null);
		// Counts entry rows, not the sum of their amounts, so an entry with amount 4 counts once.
		int cards = cursor.getCount();
		cursor.close();
		return cards;
	}


}
