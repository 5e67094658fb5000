/*
 * Collects a card name, with autocomplete suggestions, and an amount, and on OK hands them to the
 * listener together with the set name fixed at construction. Every button first parses the amount
 * field, so typing and the plus and minus buttons share one value. The continue-adding checkbox is
 * read from the default shared preferences when the dialog is built and written back on dismiss.
 * When it is checked, OK clears the form for the next card instead of closing.
 */
package net.brisavia.android.mtg.cardlists;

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
import net.brisavia.android.mtg.sql.MtgTrackerContentProvider;

public class UserListCardEditDialog extends Dialog implements
        View.OnClickListener {

    /**
     * cardName is the typed text, setName the constructor's value and amount the parsed count.
     */
    public interface CollectionCardEditDialogListener {
        void onCardDetailsUpdated(String cardName, String setName, int amount);
    }

    private static final boolean CONTINUOUS_ADDING_CARD_LISTS_DEFAULT = false;
    private static final String CONTINUOUS_ADDING_CARD_LISTS =
            "pref.card.list.edit.card.continuous.add.boolean";

    private CollectionCardEditDialogListener mListener;
    private AutoCompleteTextView mCardNameEdit;
    private EditText mCardAmountEdit;
    private Context mContext;
    private String mSetName;

    public UserListCardEditDialog(Context context,
            final String cardName,
            String setName,
            int amount,
            CollectionCardEditDialogListener listener) {
        super(context);

        // A null card name is treated as empty, which selects add mode below.
        String initString = cardName;
        if (initString == null) {
            initString = "";
        }

        mContext = context;
        mListener = listener;
        mSetName = setName;

        setContentView(R.layout.card_edit_dialog);

        findViewById(R.id.ok).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.increase_amount1).setOnClickListener(this);
        findViewById(R.id.decrease_amount1).setOnClickListener(this);

        // Only one amount row is used, so the layout's second row is hidden.
        findViewById(R.id.card_amount2_row).setVisibility(View.GONE);

        mCardNameEdit = (AutoCompleteTextView)
                findViewById(R.id.card_name);
        mCardAmountEdit = (EditText)
                findViewById(R.id.card_amount1);

        mCardNameEdit.setAdapter(new OracleCursorAdapter(mContext));
        mCardAmountEdit.setText(String.valueOf(amount));
        mCardNameEdit.setText(initString);

        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean continuous = prefs.getBoolean(CONTINUOUS_ADDING_CARD_LISTS,
                CONTINUOUS_ADDING_CARD_LISTS_DEFAULT);

        ((CheckBox)findViewById(R.id.continue_adding)).setChecked(continuous);

        // With no initial name the dialog adds a card and focuses the name field. With a name it
        // edits, and focus goes to the amount.
        if (initString.length() == 0) {
            setTitle(mContext.getString(R.string.add_card));
            mCardNameEdit.requestFocus();
        } else {
            setTitle(mContext.getString(R.string.edit_card));
            mCardAmountEdit.requestFocus();
        }
    }

    @Override
    public final void onClick(View v) {
        int amount = 0;
        try {
            String text =
                    mCardAmountEdit.getText().toString();
            // Empty or non-numeric text leaves amount at 0, so with "abc" in the field the plus
            // button writes 1.
            amount = Integer.parseInt(text);
        } catch (Exception e) {
            // Ignore
        }
        if (v.getId() == R.id.cancel) {
            dismiss();
        } else if (v.getId() == R.id.ok) {
            onOkClicked(amount);
        } else if (v.getId() == R.id.increase_amount1) {
            amount++;
            mCardAmountEdit.setText(String.valueOf(amount));
        } else if (v.getId() == R.id.decrease_amount1) {
            onDecreaseClicked(amount, mCardAmountEdit);
        }
    }

    public final void onDecreaseClicked(int amount,
            EditText countEdit) {
        int temp = amount;
        temp--;
        // Clamped at zero: a field reading 0 stays 0, while 3 becomes 2.
        if (temp < 0) {
            temp = 0;
        }
        countEdit.setText(String.valueOf(temp));
    }

    public final void onOkClicked(int amount) {
        // With an empty name a toast is shown, the listener is not called and the dialog stays
        // open.
        if (mCardNameEdit.getText().length() == 0) {
            Toast.makeText(mContext,  mContext.getText(R.string.no_card_name_error),
                    Toast.LENGTH_LONG).show();
        } else {
            mListener.onCardDetailsUpdated(
                    mCardNameEdit.getText().toString(),
                    mSetName, amount);

            boolean continuous = ((CheckBox)findViewById(R.id.continue_adding))
                    .isChecked();

            if (!continuous) {
                dismiss();
            } else {
                // In continuous mode the form resets to an empty name and amount 1 for the next
                // card.
                mCardNameEdit.setText("");
                mCardAmountEdit.setText("1");
            }
        }
    }

    @Override
    public void dismiss() {
        InputMethodManager imm = (InputMethodManager) mCardNameEdit
                .getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(
                mCardNameEdit.getApplicationWindowToken(), 0);

        boolean continuous =
                ((CheckBox)findViewById(R.id.continue_adding)).isChecked();

        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        // Saved on every dismissal through this method, Cancel included, so a toggled then
        // cancelled choice still sticks.
        editor.putBoolean(CONTINUOUS_ADDING_CARD_LISTS, continuous);
        editor.commit();

        super.dismiss();
    }

    public final void show(long listId) {

        final TextView textView = (TextView)
                findViewById(R.id.card_amount1_label);

        // List id 0 is the wishlist
        if (listId == MtgTrackerContentProvider.CardLists.CARDLIST_WISHLIST) {
            textView.setText(R.string.wishlist);
        } else {
            // Any id other than the wishlist's gets the collection label.
            textView.setText(R.string.collection);
        }

        super.show();

        if (mCardNameEdit.hasFocus()) {
            // Posted so the keyboard request runs after the show has been handled. It is made only
            // when the name field holds focus, as in add mode.
            mCardNameEdit.post(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager mgr =
                            (InputMethodManager) mCardNameEdit.getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.showSoftInput(mCardNameEdit, 0);
                }
            });
        }
    }

}
