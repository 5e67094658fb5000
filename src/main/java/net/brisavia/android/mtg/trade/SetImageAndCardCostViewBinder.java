/*
 * Binds the set-symbol image and cost text of trade rows for a SimpleCursorAdapter, and leaves
 * every other view to the adapter's default binding. For the set column it looks up set info from
 * the row's card_id and set name. It shows a bitmap already stored on disk, or else, when a
 * network is connected, starts a download through GetSetImageTask. That download reports to the
 * stored listener, not to this binder. Cost strings are run through CardUtils.processCost before
 * being shown.
 */
package net.brisavia.android.mtg.trade;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.search.CardUtils;
import net.brisavia.android.mtg.search.card.SetInfo;
import net.brisavia.android.mtg.search.tasks.GetSetImageTask;

public class SetImageAndCardCostViewBinder implements SimpleCursorAdapter.ViewBinder {
	/**
	 * Gets the result of a background set-image download; this binder itself only sets images
	 * already found on disk.
	 */
	private GetSetImageTask.SetImageTaskListener	mListener;
	private Activity mActivity;

 	public SetImageAndCardCostViewBinder(GetSetImageTask.SetImageTaskListener listener, Activity activity) {
		mListener = listener;
		mActivity = activity;
	}
 	
 	@Override
 	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
 		// Returning false makes SimpleCursorAdapter apply its own binding to the view.
 		boolean isBound = false;
 		if (view.getId() == R.id.card_set && view instanceof ImageView) {
 			String setName = cursor.getString(columnIndex);
 			// A null or empty set name hides the icon, and only a cached bitmap makes it visible
 			// again further down.
 			if (setName == null || setName.length() <= 0) {
 				view.setVisibility(View.GONE);
 			} else {
	 			// The card id is read by column name because columnIndex points at the set-name
	 			// column; the cursor must also carry card_id.
	 			String cardId = cursor.getString((cursor.getColumnIndex("card_id")));
				setSetImage((ImageView) view, cardId, setName);
 			}
 			isBound = true;
 			
 		} else if (view.getId() == R.id.card_cost) {
 			TextView costView = (TextView) view;
 			String cost = cursor.getString(columnIndex);
 			costView.setText(CardUtils.processCost(view.getContext(), cost));
 			
			isBound = true;
 		}
 		return isBound;
 	}
 	
 	private void setSetImage(final ImageView imageView, String cardId, String setName) {
		SetInfo setInfo = CardUtils.getCardSetInfo(mActivity, cardId, setName);
 		if (setInfo == null) {
 			imageView.setVisibility(View.GONE);
 		} else {
 			Bitmap image = GetSetImageTask.getFromDisk(setInfo);
 			// When no bitmap is cached, the view is left as it is and the listener receives any
 			// downloaded image.
 			if (image == null) {
				// Only fetch the set image when a network connection is available
				final ConnectivityManager connMgr = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
				final NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
				if ((networkInfo != null) && (networkInfo.isConnected())) {
					GetSetImageTask.getSetImage(setInfo, mListener);
				}
 			} else {
 				imageView.setVisibility(View.VISIBLE);
 				imageView.setImageBitmap(image);
 			}
 		}
 	}
}
