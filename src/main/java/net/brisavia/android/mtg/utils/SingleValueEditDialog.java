/*
 * Shows a dialog for editing one integer with step buttons of one and, optionally, five, then
 * passes the confirmed value to a ValueEditListener. Each step button changes mValue and rewrites
 * the text view. Confirming parses the text view rather than using mValue directly. The dialog
 * closes on confirm or cancel.
 */
package net.brisavia.android.mtg.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import net.brisavia.android.mtg.R;

public class SingleValueEditDialog extends Dialog implements View.OnClickListener {
	
	private ValueEditListener mListener;
	private TextView mValueView;
	private int mValue;
	
	public SingleValueEditDialog(Context context, ValueEditListener listener, int initialValue, String title) {
		this(context, listener, initialValue, title, false);
	}

	/**
	 * initialValue is the starting value; the plus and minus 5 buttons show only when showFives is set.
	 */
	public SingleValueEditDialog(Context context, ValueEditListener listener, int initialValue, String title, boolean showFives) {
		super(context);
		mListener = listener;
		setContentView(R.layout.change_life_dialog);

		// The five-step buttons are hidden rather than left without listeners, so both still get
		// this dialog as click handler below.
		findViewById(R.id.button_minus_5).setVisibility(showFives ? View.VISIBLE : View.GONE);
		findViewById(R.id.button_add_5).setVisibility(showFives ? View.VISIBLE: View.GONE);

		findViewById(R.id.button_minus).setOnClickListener(this);
		findViewById(R.id.button_minus_5).setOnClickListener(this);
		findViewById(R.id.button_add).setOnClickListener(this);
		findViewById(R.id.button_add_5).setOnClickListener(this);
		findViewById(R.id.button_change_life).setOnClickListener(this);
		findViewById(R.id.button_cancel).setOnClickListener(this);
		mValueView = ((TextView) findViewById(R.id.currentlife));
		mValueView.setText(String.valueOf(initialValue));
		
		mValue = initialValue;
		setTitle(title);
	}
	
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.button_add) {
			mValue++;
			mValueView.setText(String.valueOf(mValue));
		} else if (view.getId() == R.id.button_add_5) {
			mValue+= 5;
			mValueView.setText(String.valueOf(mValue));
		} else if (view.getId() == R.id.button_minus) {
			mValue--;
			mValueView.setText(String.valueOf(mValue));
		} else if (view.getId() == R.id.button_minus_5) {
			mValue-= 5;
			mValueView.setText(String.valueOf(mValue));
		} else if (view.getId() == R.id.button_change_life) {
			try {
				// Parsing the displayed text sends non-numeric text or a number outside the int
				// range to the catch, where a toast is shown and the dialog stays open. The
				// listener runs before dismiss, so an exception it throws also shows the toast and
				// keeps the dialog open.
				mValue = Integer.parseInt(mValueView.getText().toString());
				mListener.onValueUpdated(mValue);
				dismiss();
			} catch (Exception e) {
				Toast.makeText(getContext(), getContext().getText(R.string.life_value_error), Toast.LENGTH_LONG).show();
			}
		} else if (view.getId() == R.id.button_cancel) {
			dismiss();
		}
	}
	
	public interface ValueEditListener {
		void onValueUpdated(int value);
	}
}
