package net.brisavia.android.mtg.search.card;

import android.content.Intent;

import net.brisavia.android.mtg.utils.MtgBaseActivity;

/**
 * Phone screen of a card's formats and sets; a chosen set is returned to the caller.
 */
public class CardSetFormatActivity extends MtgBaseActivity<CardSetFormatFragment> {

	@Override
	protected CardSetFormatFragment createMainFragment() {
		// The extras use the fragment's argument keys.
		CardSetFormatFragment fragment = new CardSetFormatFragment();
		fragment.setArguments(getIntent().getExtras());
		return fragment;
	}

	@Override
	public void onSetSelected(int setIndex) {
		Intent data = new Intent();
		data.putExtra("extra.card.id.string", getIntent().getStringExtra("extra.card.id.string"));
		data.putExtra("return.set.position.int", setIndex);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	protected boolean isTopLevelActivity() {
		return false;
	}
}
