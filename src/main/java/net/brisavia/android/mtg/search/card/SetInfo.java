/*
 * Describes one printing of a card in a set: the set's names under several naming schemes, its
 * short code, its image directory, the card's rarity and its multiverse id. It is Serializable so
 * a list of these can travel in fragment arguments, and Comparable so lists sort by set name.
 * fromShortName looks a set up through the content provider and builds it with fromCursor, which
 * reads only set-level columns.
 */
package net.brisavia.android.mtg.search.card;

import android.content.ContentResolver;
import android.database.Cursor;

import java.io.Serializable;

import net.brisavia.android.mtg.sql.MtgContentProvider;

public class SetInfo implements Serializable, Comparable<SetInfo> {

    /**
     * Serialized instances only deserialize into a class declaring this same value.
     */
    private static final long serialVersionUID = 1L;

    private String mRarity;
    private String mGathererName;
    private String mTcgPlayerName;
    private String mCardSharkName;
    private String mShortName;
    private String mMultiverseId;
    private String mImageDir;

    public SetInfo(String imageDir, String tcgPlayerName, String cardSharkName,
                   String gathererName, String shortName, String rarity,
                   String multiverseId) {
        mImageDir = imageDir;
        mTcgPlayerName = tcgPlayerName;
        mCardSharkName = cardSharkName;
        mGathererName = gathererName;
        mShortName = shortName;
        mRarity = rarity;
        mMultiverseId = multiverseId;
    }

    public String getName() {
        return mGathererName;
    }

    public String getTcgPlayerName() {
        return mTcgPlayerName;
    }

    public String getCardSharkName() {
        return mCardSharkName;
    }

    public String getImageDir() {
        return mImageDir;
    }

    @Override
    public String toString() {
        // Example: set name N with rarity R gives "N (R)".
        return mGathererName + " (" + mRarity + ")";
    }

    @Override
    public int compareTo(SetInfo set) {
        // Orders by gatherer set name with String.compareTo, which is case-sensitive and ignores
        // rarity and the other names.
        return mGathererName.compareTo(set.mGathererName);
    }

    public String getRarity() {
        return mRarity;
    }

    public String getShortName() {
        return mShortName;
    }

    public String getMultiverseId() {
        return mMultiverseId;
    }

    public static SetInfo fromShortName(ContentResolver resolver, String shortName) {
        SetInfo ret = null;
        String[] args;
        // A null short name is swapped for an empty string so the selection arguments hold no null
        // entry.
        if(shortName != null) {
            args = new String[] {shortName};
        } else {
            args = new String[] {""};
        }

        String selection = "shortName = ?";
        // A null projection returns all columns, which fromCursor then reads by name.
        Cursor cursor = resolver.query(MtgContentProvider.Sets.getContentUri(), null, selection, args, null);
        // Only the first matching row is used; with no match the method returns null.
        if(cursor.moveToFirst()) {
            ret = SetInfo.fromCursor(cursor);
        }
        cursor.close();

        return ret;
    }
    
    public static SetInfo fromCursor(Cursor c) {
        String imageDir = c.getString(c.getColumnIndex("imageDir"));
        String tcgPlayerName = c.getString(c.getColumnIndex("tcg_player_id"));
        String cardSharkName = c.getString(c.getColumnIndex("cardSharkName"));
        String name = c.getString(c.getColumnIndex("set_name"));
        String shortName = c.getString(c.getColumnIndex("shortName"));
        // Placeholder values
        String rarity = "C";
        String multiverseId = null;
        
        return new SetInfo(imageDir, tcgPlayerName, cardSharkName, name,
                           shortName, rarity, multiverseId);
    }
}
