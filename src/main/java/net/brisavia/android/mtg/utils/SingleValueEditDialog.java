package net.brisavia.android.mtg.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import net.brisavia.android.mtg.R;

/**
 * Lets the user step an integer up or down and hands it back through ValueEditListener.
 */
public class SingleValueEditDialog extends Dialog implements View.OnClickListener {
	
	private ValueEditListener mListener;
	private TextView mLifeView;
	private int mCurrentLife;
	
	public SingleValueEditDialog(Context context, ValueEditListener listener, int player, String title) {
		this(context, listener, player, title, false);
	}

	/**
	 * player is the starting value; the plus and minus 5 buttons show only when showFives is set.
	 */
	public SingleValueEditDialog(Context context, ValueEditListener listener, int player, String title, boolean showFives) {
		super(context);
		mListener = listener;
		setContentView(R.layout.change_life_dialog);

		findViewById(R.id.button_minus_5).setVisibility(showFives ? View.VISIBLE : View.GONE);
		findViewById(R.id.button_add_5).setVisibility(showFives ? View.VISIBLE: View.GONE);

		findViewById(R.id.button_minus).setOnClickListener(this);
		findViewById(R.id.button_minus_5).setOnClickListener(this);
		findViewById(R.id.button_add).setOnClickListener(this);
		findViewById(R.id.button_add_5).setOnClickListener(this);
		findViewById(R.id.button_change_life).setOnClickListener(this);
		findViewById(R.id.button_cancel).setOnClickListener(this);
		mLifeView = ((TextView) findViewById(R.id.currentlife));
		mLifeView.setText(String.valueOf(player));
		
		mCurrentLife = player;
		setTitle(title);
	}
	
	@Override
	public void onClick(View view) {
		// Steps have no bounds, so the value may go negative.
		if (view.getId() == R.id.button_add) {
			mCurrentLife++;
			mLifeView.setText(String.valueOf(mCurrentLife));
		} else if (view.getId() == R.id.button_add_5) {
			mCurrentLife+= 5;
			mLifeView.setText(String.valueOf(mCurrentLife));
		} else if (view.getId() == R.id.button_minus) {
			mCurrentLife--;
			mLifeView.setText(String.valueOf(mCurrentLife));
		} else if (view.getId() == R.id.button_minus_5) {
			mCurrentLife-= 5;
			mLifeView.setText(String.valueOf(mCurrentLife));
		} else if (view.getId() == R.id.button_change_life) {
			// The shown text is parsed again; if parsing or the listener throws, a toast appears
			// and the dialog stays open.
			try {
				mCurrentLife = Integer.parseInt(mLifeView.getText().toString());
				mListener.onValueUpdated(mCurrentLife);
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
