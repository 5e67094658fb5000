/*
 * Tracks commander damage dealt by one opponent to one player, and mirrors the value into the map
 * entry a list row shows. Edits arrive through a SingleValueEditDialog, and the player is told the
 * change as a delta. The value is saved and restored under a key built from both seat positions.
 */
package net.brisavia.android.mtg.game;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

import net.brisavia.android.mtg.utils.SingleValueEditDialog;

/**
 * Commander damage dealt to the avatar by one opponent's general. The map keys "name" and
 * "damage" feed the row views of EdhHandler's SimpleAdapter.
 */
public class GeneralTracker extends HashMap<String, Object> implements SingleValueEditDialog.ValueEditListener {

	/**
	 * The avatar's seat fills the first %d and the opponent's the second; for example, seat 0 hit
	 * by seat 2 uses general_damage_p_0_from_2.
	 */
	private static final String SETTINGS_GENERAL_DAMAGE = "general_damage_p_%d_from_%d";
	private static final int LETHAL_DAMAGE = 21;

	private Player mAvatar;
	private Player mOpponent;
	private int mDamage;

	public GeneralTracker(Player avatar, Player opponent) {
		mAvatar = avatar;
		mOpponent = opponent;
		put("name", opponent.getDisplayName());
		setDamage(0);
	}

	/**
	 * Keeps the field and the "damage" map entry equal; every change goes through here.
	 */
	private void setDamage(int damage) {
		mDamage = damage;
		put("damage", damage);
	}

	public void onClick(Context context) {
		new SingleValueEditDialog(context, this, mDamage, mOpponent.getDisplayName()).show();
	}

	@Override
	public void onValueUpdated(int value) {
		// The delta is taken before storing the new value, so editing 5 to 8 tells the avatar +3.
		int delta = value - mDamage;
		setDamage(value);
		mAvatar.onGeneralDamageChanged(delta);
	}

	public void startNewGame() {
		setDamage(0);
	}

	private String getPrefsKey() {
		return String.format(SETTINGS_GENERAL_DAMAGE, mAvatar.getPosition(), mOpponent.getPosition());
	}

	public void restoreStatus(SharedPreferences prefs) {
		// Restoring sets the value directly and does not tell the avatar of any change.
		setDamage(prefs.getInt(getPrefsKey(), 0));
	}

	public void saveStatus(SharedPreferences.Editor editor) {
		editor.putInt(getPrefsKey(), mDamage);
	}

	public void onPlayerNameChanged(Player player) {
		put("name", player.getDisplayName());
	}

	public boolean checkForLethalDamage() {
		return mDamage >= LETHAL_DAMAGE;
	}
}
