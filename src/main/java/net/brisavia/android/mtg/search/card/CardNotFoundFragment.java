/*
 * Shows the name of a card that was not found, with a button that opens an online search for that
 * name in the browser. The name is passed only through the arguments set in newInstance.
 */
package net.brisavia.android.mtg.search.card;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.utils.MtgBaseFragment;

public class CardNotFoundFragment extends MtgBaseFragment implements View.OnClickListener {
	private static final String ARG_CARD_NAME_STRING = "arg.card.name.string";

	@Override
	protected int getFragmentResId() {
		return R.layout.no_card_fragment;
	}

	public static CardNotFoundFragment newInstance(String cardName) {
		CardNotFoundFragment fragment = new CardNotFoundFragment();

		Bundle args = new Bundle();
		args.putString(ARG_CARD_NAME_STRING, cardName);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The arguments must have been set through newInstance, because they are read here without
		// a null check.
		String cardNameString = getArguments().getString(ARG_CARD_NAME_STRING);
		((TextView) findViewById(R.id.cardName)).setText(cardNameString);

		findViewById(R.id.try_search_online).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the search button is registered with this listener. The %s is replaced with the
		// stored name, inside quotes and square brackets.
		openInBrowser(String.format("http://gatherer.wizards.com/Pages/Search/Default.aspx?name=+[\"%s\"]",
				getArguments().getString(ARG_CARD_NAME_STRING)));
	}
}
