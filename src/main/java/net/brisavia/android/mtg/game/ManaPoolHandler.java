/*
 * Keeps seven non-negative counters for one player's mana pool screen. Each counter is shown in
 * its TextView and can be changed with add and subtract buttons, or by tapping the number to type
 * a value. onViewCreated must run first, because it builds the id arrays and the counter storage
 * that every other method reads. Clicks arrive through onClick, typed values come back through a
 * CounterListener for each counter, and every path ends by writing the counter's text. The owning
 * Player supplies its position, so saveStatus and restoreStatus keep each player's counters under
 * separate preference keys.
 */
package net.brisavia.android.mtg.game;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.utils.SingleValueEditDialog;

/**
 * Drives seven counters: five colors, colorless and spells. The arrays stringRes, buttonsAdd,
 * buttonsSubtract and textView are parallel, so index i in each refers to the same counter.
 */
public class ManaPoolHandler implements View.OnClickListener {
	private static final int NUM_COUNTERS = 7;
	/**
	 * Prefix of the preference key. The full key adds the player position and the counter index,
	 * so position 1 and counter 3 give "mana_pool_value_1_3".
	 */
	private static final String SETTING_MANA_POOL_VALUE = "mana_pool_value_";
	private int[] stringRes;
	private int[] textView;
	private int[] buttonsAdd;
	private int[] buttonsSubtract;
	private int[] counter;
	private View mRootView;
	private CounterListener[] mListener;
	private Player mParent;

	public void onViewCreated(View rootView, Player parent) {
		this.mRootView = rootView;
		mParent = parent;

		counter = new int[NUM_COUNTERS];
		stringRes = new int[] { R.string.color_white, R.string.color_blue,
				R.string.color_black, R.string.color_red, R.string.color_green,
				R.string.color_colorless, R.string.spells };
		buttonsAdd = new int[] { R.id.add_white_counter,
				R.id.add_blue_counter, R.id.add_black_counter,
				R.id.add_red_counter, R.id.add_green_counter,
				R.id.add_generic_counter, R.id.add_spells_counter };
		buttonsSubtract = new int[] { R.id.substract_white_counter,
				R.id.substract_blue_counter, R.id.substract_black_counter,
				R.id.substract_red_counter, R.id.substract_green_counter,
				R.id.substract_generic_counter, R.id.substract_spells_counter };
		textView = new int[] { R.id.white_counter, R.id.blue_counter,
				R.id.black_counter, R.id.red_counter, R.id.green_counter,
				R.id.generic_counter, R.id.spells_counter };

		mListener = new CounterListener[NUM_COUNTERS];

		for (int i = 0; i < NUM_COUNTERS; i++) {
			findViewById(buttonsAdd[i]).setOnClickListener(this);
			findViewById(buttonsSubtract[i]).setOnClickListener(this);
			findViewById(textView[i]).setOnClickListener(this);
			// Each CounterListener remembers its index, so a value typed in the edit dialog lands
			// in the matching counter.
			mListener[i] = new CounterListener(i);
		}

		findViewById(R.id.back_to_life_counter).setOnClickListener(this);
		findViewById(R.id.menu_reset).setOnClickListener(this);
	}

	private Context getContext() {
		return mRootView.getContext();
	}

	private View findViewById(int viewId) {
		return mRootView.findViewById(viewId);
	}

	@Override
	public void onClick(View v) {
		// The navigation and reset ids are in none of the arrays, so the loop below finds no match
		// for them.
		if (v.getId() == R.id.back_to_life_counter) {
			mParent.showLifeCounter();
		}else if(v.getId() == R.id.menu_reset){
			showConfirmationDialog();
		}

		for (int i = 0; i < NUM_COUNTERS; i++) {
			if (v.getId() == buttonsAdd[i]) {
				counter[i]++;
				((TextView) findViewById(textView[i])).setText(String
						.valueOf(counter[i]));
				break;
			} else if (v.getId() == buttonsSubtract[i]) {
				counter[i]--;
				// Subtract clamps at zero: 0 becomes -1 and is then reset to 0, so the display
				// never shows a negative count.
				if (counter[i] < 0)
					counter[i] = 0;
				((TextView) findViewById(textView[i])).setText(String
						.valueOf(counter[i]));
				break;
			} else if (v.getId() == textView[i]) {
				// The dialog starts from the current value and is titled with the counter's label.
				// Its result comes back through mListener[i] to updateCounter.
				new SingleValueEditDialog(getContext(), mListener[i],
						counter[i], getString(stringRes[i]), true).show();
				break;
			}
		}
	}

	private void showConfirmationDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		// The dialog is not cancelable, so the pool is cleared only by an explicit yes.
		builder.setMessage(getString(R.string.confirm_clear_pool))
				.setCancelable(false)
				.setPositiveButton(getString(android.R.string.yes),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								clearCells();
							}
						})
				.setNegativeButton(getString(android.R.string.no),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private String getString(int resId) {
		return getContext().getString(resId);
	}

	private void clearCells() {
		for (int i = 0; i < NUM_COUNTERS; i++) {
			counter[i] = 0;
			((TextView) findViewById(textView[i])).setText(String
					.valueOf(counter[i]));
		}
	}

	/**
	 * Typed values and restored preferences both enter here, so the same negative clamp applies to
	 * both. position must be 0 to 6.
	 */
	public void updateCounter(int position, int value) {
		counter[position] = value;
		if (counter[position] < 0)
			counter[position] = 0;
		((TextView) findViewById(textView[position])).setText(String
				.valueOf(counter[position]));
	}

	public void updatePlayerName(String name) {
		((TextView) findViewById(R.id.player_name)).setText(name);
	}

	public void saveStatus(SharedPreferences.Editor editor) {
		for (int i = 0; i < NUM_COUNTERS; i++) {
			// Only queues the values; the caller owns the editor and must commit or apply it.
			editor.putInt(SETTING_MANA_POOL_VALUE + mParent.getPosition() + "_"
					+ i, counter[i]);
		}
	}

	public void restoreStatus(SharedPreferences prefs) {
		for (int i = 0; i < NUM_COUNTERS; i++) {
			// Missing keys restore as 0, and going through updateCounter refreshes each TextView
			// as well.
			updateCounter(i, prefs.getInt(SETTING_MANA_POOL_VALUE + mParent.getPosition()
					+ "_" + i, 0));
		}
	}

	public void startNewGame() {
		clearCells();
	}

	private class CounterListener implements SingleValueEditDialog.ValueEditListener {
		private int position;

		public CounterListener(int position) {
			this.position = position;
		}

		@Override
		public void onValueUpdated(int value) {
			ManaPoolHandler.this.updateCounter(position, value);
		}

	}
}
