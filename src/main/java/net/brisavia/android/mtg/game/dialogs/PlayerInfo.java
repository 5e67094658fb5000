/*
 * Player profile loaded from and saved to the players table of the app's content provider. getById
 * looks a row up by its _id, fromCursor copies name, _id and dci from the cursor's current row,
 * and saveData writes name and dci back to the row with the held id.
 */
package net.brisavia.android.mtg.game.dialogs;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import net.brisavia.android.mtg.sql.MtgTrackerContentProvider;

public class PlayerInfo {
    private String mPlayerName = "";
    /**
     * -1 marks an object not read from a row; getById returns such an object, with an empty name,
     * when no row matches.
     */
    private long mPlayerId = -1;
    private String mDciNumber;

    public static PlayerInfo getById(String id, Context context) {
        PlayerInfo pi = new PlayerInfo();
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(MtgTrackerContentProvider.Players.getContentUri(), null, "_id = ?", new String[]{id}, null);
        if (cursor.moveToFirst()) {
            pi = fromCursor(cursor);
        }
        // Closed on both paths, after the row has been copied out.
        cursor.close();
        return pi;
    }

    /**
     * Reads the row the cursor is on; the caller must have moved it to a valid row.
     */
    public static PlayerInfo fromCursor(Cursor cursor) {
        PlayerInfo pi = new PlayerInfo();
        pi.mPlayerName = cursor.getString(cursor.getColumnIndex("name"));
        pi.mPlayerId = cursor.getLong(cursor.getColumnIndex("_id"));
        pi.mDciNumber = cursor.getString(cursor.getColumnIndex("dci"));
        return pi;
    }

    @Override
    public String toString() {
        return getPlayerName();
    }

    public String getPlayerName() {
        return mPlayerName;
    }

    public void setPlayerName(String playerName) {
        mPlayerName = playerName;
    }

    public long getPlayerId() {
        return mPlayerId;
    }

    public String getDci() {
        return mDciNumber;
    }

    public void setDci(String dci) {
        mDciNumber = dci;
    }

    public void saveData(Context context) {
        ContentValues cv = getContentValues();
        ContentResolver resolver = context.getContentResolver();

        resolver.update(MtgTrackerContentProvider.Players.getContentUri(), cv, "_id = ?", new String[]{String.valueOf(mPlayerId)});
    }

    private ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("name", mPlayerName);
        cv.put("dci", mDciNumber);
        return cv;
    }

    /**
     * Null and empty both count as having no DCI number.
     */
    public boolean hasDci() {
        return mDciNumber != null && mDciNumber.length() > 0;
    }
}
