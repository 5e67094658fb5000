/*
 * Draws one random card that matches the random-search form and opens it. onPreExecute shows a
 * progress dialog that cannot be cancelled. doInBackground builds a selection from the form and
 * queries with RANDOM() LIMIT 1, drawing again if a tournament-validity recheck fails.
 * onPostExecute dismisses the dialog, then opens the card or shows a not-found toast.
 */
package net.brisavia.android.mtg.search;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.search.shared.CardList;
import net.brisavia.android.mtg.sql.MtgContentProvider;

public class RandomCardSearchTask extends AsyncTask<Void, Void, CardList>
{
	private ProgressDialog mDialog;

	private SearchFragment mFragment;
	
	public RandomCardSearchTask(SearchFragment fragment)
    {
        mFragment = fragment;
    }
	
	private CharSequence getString(int resId)
	{
		return mFragment.getString(resId);
	}
	
	private View findViewById(int resId)
	{
		return mFragment.findViewById(resId);
	}
	
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		mDialog = new ProgressDialog(mFragment.getContext());
		mDialog.setMessage(getString(R.string.searching));
		mDialog.setIndeterminate(true);
		mDialog.setCancelable(false);
		mDialog.show();
	}
	
	@Override
	protected CardList doInBackground(Void... params)
	{
		String query = "";
		final View searchView = findViewById(R.id.random_search_view);

		final TextView cmcView = (TextView) searchView.findViewById(R.id.random_cmc);
		final String cmc = cmcView.getText().toString();
		String[] selectionArgs = null;
		// An empty cmc box adds no filter and leaves selectionArgs null; otherwise the text is
		// bound as the single placeholder argument.
		if (cmc.length() > 0)
		{
			query = "cmc = ?";
			selectionArgs = new String[]{ cmc };
		}

		String cardType = "";
		final Spinner spinner = (Spinner) searchView.findViewById(R.id.cardtype_spinner);
		// Position 0 adds no type filter; any other entry's text is turned into its numeric
		// strippedType code by CardUtils.getCardType.
		if (spinner.getSelectedItemPosition() > 0)
		{
			cardType = (String) spinner.getSelectedItem();
			if (query.length() > 0)
			{
				query += " AND ";
			}
			query += "strippedType = " + CardUtils.getCardType(cardType) + " ";
		}

		final String rarityQuery = CardUtils.getRarityQuery(searchView);

		boolean mustBeTournamentValid = true;
		final boolean includeUnSets = ((CheckBox) searchView
				.findViewById(R.id.include_un_sets)).isChecked();
		
		// Checking the un-sets box turns off both the set subquery below and the recheck in the
		// draw loop.
		if (includeUnSets)
		{
			mustBeTournamentValid = false;
		}
		else
		{
			// Only cards with a printing in a tournament-valid set are drawn, so the recheck below
			// passes and the loop ends.
			query += (query.length() > 0 ? " AND " : "") + "cards._id IN (SELECT card_id FROM cardsets WHERE "
					+ MtgContentProvider.ONLY_VALID_SETS_WHERE + ")";
		}

		// with rarity as the only filter, drop its leading AND
		if (query.length() == 0 && rarityQuery.length() > 0)
		{
			query = rarityQuery.substring(4);
		}
		else
		{
			query += rarityQuery;
		}

		SingleCardList cardList = null;
		boolean passedCheck = true;
		// Redraws only while the recheck is on and the drawn card has no printing in a
		// tournament-valid set. When nothing matches, passedCheck keeps its value and the loop ends
		// with null.
		do
		{
			Cursor cursor;
			// Queries that carry a rarity clause go to the advanced content URI and all others to
			// the plain cards URI. Both pass "RANDOM() LIMIT 1" as the sort order, so at most one
			// row comes back.
			if (rarityQuery.length() > 0)
			{
				cursor = mFragment.getContentResolver().query(MtgContentProvider.Cards.getAdvancedContentUri(), null, query, selectionArgs,
						"RANDOM() LIMIT 1");
			}
			else
			{
				cursor = mFragment.getContentResolver().query(MtgContentProvider.Cards.getContentUri(), null, query, selectionArgs, "RANDOM() LIMIT 1");
			}

			if (cursor.moveToFirst())
			{
				final long id = cursor.getLong(cursor.getColumnIndex("_id"));
				final String cardName = cursor.getString(cursor.getColumnIndex("name"));
				if (mustBeTournamentValid)
				{
					// The recheck passes when the card has at least one card-set row whose set is
					// not marked tournamentValid = 0.
					final String newQuery = "_id = ? AND cardsets.set_id NOT IN (SELECT _id FROM sets WHERE tournamentValid = 0)";
					Cursor temp = mFragment.getContentResolver().query(MtgContentProvider.Cards.getAdvancedContentUri(), null,
							newQuery, new String[]
							{ String.valueOf(id) }, null);
					passedCheck = temp.moveToFirst();
					temp.close();
				}
				// A card that fails the recheck is still stored here, but the loop runs again and
				// replaces it.
				cardList = new SingleCardList(id, cardName);
			}
			cursor.close();
		}
		while (mustBeTournamentValid && !passedCheck);
		return cardList;
	}
	
	@Override
	protected void onPostExecute(CardList result)
	{
		super.onPostExecute(result);
		try
		{
			// The dialog is dismissed only while it is still showing, and the try block swallows
			// any exception raised by this method.
			if (mDialog != null && mDialog.isShowing())
			{
				mDialog.dismiss();
			}
			if (result != null)
			{
				mFragment.openCardActivity(result, 0);
			}
			else
			{
				Toast.makeText(mFragment.getContext(), getString(R.string.not_found), Toast.LENGTH_SHORT).show();
			}
		}
		catch (Exception e)
		{
			// fail silently
		}
	}
	
}
