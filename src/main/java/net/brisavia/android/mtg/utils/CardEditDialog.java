/*
 * Shows a dialog that collects a card name, with autocomplete from OracleCursorAdapter, and two
 * amounts whose labels are chosen by the mode passed to show(int). Every button click first parses
 * both amount fields, then either reports the values to the listener, adjusts one amount, or
 * closes the dialog. A "continue adding" checkbox is read from default SharedPreferences in the
 * constructor and written back on every dismiss. While it is checked, OK keeps the dialog open and
 * clears the name for the next card. Callers construct the dialog and then call show(int).
 */
package net.brisavia.android.mtg.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import net.brisavia.android.mtg.OracleCursorAdapter;
import net.brisavia.android.mtg.R;

/**
 * Dialog for editing and adding cards.
 */
public class CardEditDialog extends Dialog implements android.view.View.OnClickListener {

	/**
	 * The checkbox is unchecked when no value has been saved yet under the key below.
	 */
	private static final boolean CONTINUOUS_ADDING_DECK_DEFAULT = false;
	private static final String CONTINUOUS_ADDING_DECK = "add.card.deck.dialog.continuous.add.boolean";
	/**
	 * Mode values accepted by show(int); each picks a pair of labels for the two amount fields.
	 */
	public static final int DECK = 0;
	public static final int WISHLIST = 1;
	public static final int TRADE = 2;
	private EditText mCardAmount1Edit;
	private EditText mCardAmount2Edit;
	private AutoCompleteTextView mCardNameEdit;
	private Context mContext;
	private CardEditDialogListener mListener;

	/**
	 * Constructor.
	 * @param context
	 * @param cardName
	 * @param qty first amount
	 * @param qty2 second amount
	 */
	public CardEditDialog(Context context, String cardName, int qty, int qty2, CardEditDialogListener listener) {
		super(context);
		// A null name is treated as empty, which puts the dialog in add mode below.
		if (cardName == null) {
			cardName = "";
		}
		mContext = context;
		mListener = listener;
		// The layout must be set before any findViewById call in this constructor.
		setContentView(R.layout.card_edit_dialog);
		findViewById(R.id.ok).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
		findViewById(R.id.increase_amount1).setOnClickListener(this);
		findViewById(R.id.decrease_amount1).setOnClickListener(this);
		findViewById(R.id.increase_amount2).setOnClickListener(this);
		findViewById(R.id.decrease_amount2).setOnClickListener(this);
		mCardNameEdit = (AutoCompleteTextView)findViewById(R.id.card_name);
		mCardAmount1Edit = (EditText)findViewById(R.id.card_amount1);
		mCardAmount2Edit = (EditText)findViewById(R.id.card_amount2);
		
		// Restore settings
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		boolean continuousAdding = settings.getBoolean(CONTINUOUS_ADDING_DECK, CONTINUOUS_ADDING_DECK_DEFAULT);
		CheckBox continuousAddingCheckBox = (CheckBox)findViewById(R.id.continue_adding);
		continuousAddingCheckBox.setChecked(continuousAdding);
		
		mCardNameEdit.setAdapter(new OracleCursorAdapter(context));
		mCardAmount1Edit.setText(String.valueOf(qty));
		mCardAmount2Edit.setText(String.valueOf(qty2));
		mCardNameEdit.setText(cardName);
		// An empty name means adding: the name field gets focus, which later makes show() open the
		// keyboard. Otherwise it is an edit, and focus goes to the first amount.
		if (cardName.length() == 0) {
			setTitle(context.getString(R.string.add_card));
			mCardNameEdit.requestFocus();
		} else {
			setTitle(context.getString(R.string.edit_card));
			mCardAmount1Edit.requestFocus();
		}
	}

	/**
	 * Handles buttons click.
	 * Checks input for valid integer value. Registers click on card dialog
	 * and plus/minus buttons 
	 */
	public final void onClick(View v) {
		// Both amounts are parsed on every click, cancel included; empty or non-numeric text
		// counts as 0, so "abc" followed by plus shows 1.
		int qty1Amount = 0;
		int qty2Amount = 0;
		try {
			qty1Amount = Integer.parseInt(mCardAmount1Edit.getText().toString());
		} catch (Exception e) {
			// Invalid input keeps the amount at 0
		}
		try {
			qty2Amount = Integer.parseInt(mCardAmount2Edit.getText().toString());
		} catch (Exception e) {
			// Invalid input keeps the amount at 0
		}

		if (v.getId() == R.id.cancel) {
			dismiss();
		} else if (v.getId() == R.id.ok) {
			onOkClicked(qty1Amount, qty2Amount);
		} else if (v.getId() == R.id.increase_amount1) {
			qty1Amount++;
			mCardAmount1Edit.setText(String.valueOf(qty1Amount));
		} else if (v.getId() == R.id.decrease_amount1) {
			onDecreaseClicked(qty1Amount, mCardAmount1Edit);
		} else if (v.getId() == R.id.increase_amount2) {
			qty2Amount++;
			mCardAmount2Edit.setText(String.valueOf(qty2Amount));
		} else if (v.getId() == R.id.decrease_amount2) {
			onDecreaseClicked(qty2Amount, mCardAmount2Edit);
		}
	}

	/**
	 * Process decrease amount buttons
	 * @param quantity
	 * @param editText
	 */
	public final void onDecreaseClicked(int quantity, EditText editText) {
		// Never goes below zero: 3 becomes 2, and 0 stays 0.
		quantity--;
		if (quantity < 0) {
			quantity = 0;
		}
		editText.setText(String.valueOf(quantity));		
	}

	/**
	 * Verifies all data were set and calls callback
	 * @param qty1Amount
	 * @param qty2Amount
	 */
	public final void onOkClicked(int qty1Amount, int qty2Amount) {
		// With no name, a toast is shown and the dialog stays open without calling the listener;
		// zero amounts are still accepted.
		if (mCardNameEdit.getText().length() == 0) {
			Toast.makeText(mContext, mContext.getText(R.string.no_card_name_error), Toast.LENGTH_LONG).show();
			return;
		}
		mListener.onCardDetailsUpdated(mCardNameEdit.getText().toString(), qty1Amount, qty2Amount);
		CheckBox continuousAdding = (CheckBox)findViewById(R.id.continue_adding);
		if (!continuousAdding.isChecked()) {
			dismiss();
		} else {
			// In continuous mode, each amount resets to 1 if it was positive, else to 0, e.g. (4,
			// 0) becomes ("1", "0"), so the same column stays in use for the next card.
			mCardNameEdit.setText("");
			if (qty1Amount > 0) {
				mCardAmount1Edit.setText("1");
			} else {
				mCardAmount1Edit.setText("0");
			}
			if (qty2Amount > 0) {
				mCardAmount2Edit.setText("1");
			} else {
				mCardAmount2Edit.setText("0");
			}
		}
	}

	/**
	 * Dismiss the dialog and hides keyboard if it's present on the screen
	 */
	public void dismiss() {
		// The keyboard is hidden through the name field's window token before the dialog closes.
		InputMethodManager imm = (InputMethodManager)mCardNameEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mCardNameEdit.getApplicationWindowToken(), 0);
		// The checkbox state is saved on every dismiss, cancel included, so the next dialog opens
		// with the same setting.
		CheckBox continuousAdding = (CheckBox)findViewById(R.id.continue_adding);
		boolean continuousAddingChecked = continuousAdding.isChecked();
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
		editor.putBoolean(CONTINUOUS_ADDING_DECK, continuousAddingChecked);
		editor.commit();
		super.dismiss();
	}

	/**
	 * Sets correct labels to Amount fields and shows the dialog
	 * @param mode
	 */
	public final void show(int mode) {
		TextView text1 = (TextView)findViewById(R.id.card_amount1_label);
		TextView text2 = (TextView)findViewById(R.id.card_amount2_label);
		switch (mode) {
		case DECK:
			text1.setText(R.string.main_deck);
			text2.setText(R.string.sideboard);
			break;
		case WISHLIST:
			text1.setText(R.string.wishlist);
			text2.setText(R.string.collection);
			break;
		case TRADE:
			text1.setText(R.string.myCards);
			text2.setText(R.string.theirCards);
			break;
		// An unknown mode keeps whatever labels the layout defines.
		default:
			// Do nothing
			break;
		}
		super.show();
		// Only when the name field has focus (add mode) is the keyboard requested, posted to the
		// view's queue so it runs after show() has been called.
		if (mCardNameEdit.hasFocus()) {
			mCardNameEdit.post(new Runnable() {
				@Override
				public void run() {
					InputMethodManager imm = (InputMethodManager)mCardNameEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(mCardNameEdit,  0);					
				}
			});
		}
	}
	
	/**
	 * Called once per successful OK; with continuous adding checked it can be called several times
	 * before the dialog closes.
	 */
	public interface CardEditDialogListener {		
		public void onCardDetailsUpdated(String name, int qty1Amount, int qty2Amount);
	}
}
