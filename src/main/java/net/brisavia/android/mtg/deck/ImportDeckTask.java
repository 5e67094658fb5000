/*
 * Imports a deck text file in three steps. onPreExecute shows a progress dialog and names the deck
 * after the URI's last segment. doInBackground creates the deck row and feeds each parsed card
 * line to the listener. onPostExecute dismisses the dialog, starts card-type resolution for the
 * new deck and reloads the list. The listener carries the deck id between these steps.
 */
package net.brisavia.android.mtg.deck;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.sql.MtgTrackerContentProvider;

public class ImportDeckTask extends AsyncTask<Uri, Void, Void> {
	private Uri mUrl;
	private Context mContext;
	private String mDeckName;
	private ProgressDialog dialog;
	private final ImportDeckTaskListener listener;

	public interface ImportDeckTaskListener extends UpdateDeckListener {
		void setDeckName(String name);

		void setEditingCardId(String cardId);

		Activity getActivity();

		long getDeckId();

		void setDeckId(long deckId);

		void reloadCards();

		void onCardDetailsUpdated(String cardName, int amount, int sbAmount,
				boolean update);
	}

	public ImportDeckTask(ImportDeckTaskListener listener, Context context,
			Uri url) {
		this.listener = listener;
		mContext = context;
		mDeckName = url.getLastPathSegment();
		mUrl = url;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		dialog = ProgressDialog.show(mContext, "",
				mContext.getString(R.string.importing), true);
		listener.setDeckName(mDeckName);
	}

	@Override
	protected Void doInBackground(Uri... params) {
		BufferedReader br = null;
		Pattern pattern = Pattern
				.compile("\\s*(SB:)?\\s*(\\d+)\\s*(?:\\[.*\\])?\\s*(.*)");
		boolean sideboard = false;
		ContentValues cv = new ContentValues();
		cv.put("name", mDeckName);
		cv.put("type", MtgTrackerContentProvider.Decks.FORMAT_UNKNOWN);
		// The deck row is inserted before reading, so a failed read still leaves a deck with this
		// name.
		Uri newDeckUri = mContext.getContentResolver().insert(
				MtgTrackerContentProvider.Decks.getContentUri(), cv);
		listener.setDeckId(Long.parseLong(newDeckUri.getLastPathSegment()));
		try {
			InputStream in = mContext.getContentResolver().openInputStream(mUrl);
			br = new BufferedReader(new InputStreamReader(in));
			String line;
			Matcher matcher;
			String cardName;
			int amount;
			int i = 0;

			for (line = br.readLine(); line != null; line = br.readLine()){
				i++;
				// Comment lines and the "sideboard" marker are blanked so the pattern finds
				// nothing on them.
				if (line.trim().startsWith("//")) {
					line = "";
				}
				if (line.trim().equalsIgnoreCase("sideboard")) {
					// Once the marker is seen, every later card line goes to the sideboard, with
					// or without the prefix.
					sideboard = true;
					line = "";
				}

				matcher = pattern.matcher(line);
				if (matcher.find()) {
					amount = Integer.parseInt(matcher.group(2));
					cardName = matcher.group(3);
					listener.setEditingCardId(null);
					if (matcher.group(1) != null || sideboard) {
						// Sideboard
						listener.onCardDetailsUpdated(cardName, 0, amount,
								i % 4 == 0);
					} else {
						listener.onCardDetailsUpdated(cardName, amount, 0,
								i % 4 == 0);
					}
				}
			}
		} catch (Exception e) {
			// Read errors are only printed, and cards added before the failure stay in the deck.
			e.printStackTrace();
		} finally {
			// Closing the reader closes the stream under it too.
			try {
				if (br != null) {
					br.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		dialog.dismiss();
		// Resolve the card types of the imported cards.
		DeckUtils.updateDeckCardTypes(listener.getActivity(),
				listener.getDeckId(), listener);
		listener.reloadCards();
		GoogleAnalyticsTracker.getInstance().trackEvent("deck", "import", "",
				1);
	}
}
