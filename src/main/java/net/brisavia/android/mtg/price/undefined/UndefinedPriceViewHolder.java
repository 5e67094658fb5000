/*
 * Price view holder for the undefined engine: it shows no prices, and a click opens a dialog where
 * the user picks a price provider. A pick saves the chosen engine, rebuilds every price view and
 * sends "price.engine.changed" to all fragments of the activity.
 */
package net.brisavia.android.mtg.price.undefined;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentUtils;
import android.view.View;

import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.price.Price;
import net.brisavia.android.mtg.price.PriceApiFactory;
import net.brisavia.android.mtg.price.PriceView;
import net.brisavia.android.mtg.utils.MtgBaseFragment;

public class UndefinedPriceViewHolder implements PriceView.PriceViewHolder {

	/**
	 * Dialog item indexes; they must match the order of the items array built in
	 * showPriceProviderSelectionDialog.
	 */
	private static final int TCGPLAYER_POS = 0;
	private static final int CARDSHARK_POS = 1;
	
	public UndefinedPriceViewHolder(View view) {}

	@Override
	public void setPriceViews(Price price) {}

	@Override
	public void displayLoadingPrices() {}

	@Override
	public void reactToClick(final MtgBaseFragment fragment, String url) {
		// The url is ignored: with no engine chosen, the click always leads to picking one.
		showPriceProviderSelectionDialog(fragment);
	}
	
	public static void showPriceProviderSelectionDialog(final MtgBaseFragment fragment) {
		// A null fragment shows nothing, because the dialog needs its context and strings.
		if (fragment != null) {
			CharSequence[] items = {
					fragment.getString(R.string.price_tcgplayer),
					fragment.getString(R.string.price_cardshark)};
			AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getContext())
				.setTitle(R.string.setting_price_engine)
				.setItems(items, new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the index of the tapped item, so 0 selects TCGPlayer and 1
						// selects CardShark.
						if (which == TCGPLAYER_POS) {
							PriceApiFactory.PriceEngine.setCurrentPriceEngine(fragment.getContext(), PriceApiFactory.PriceEngine.TCGPlayer);
						} else if (which == CARDSHARK_POS) {
							PriceApiFactory.PriceEngine.setCurrentPriceEngine(fragment.getContext(), PriceApiFactory.PriceEngine.CardShark);
						}
						// Views are rebuilt after the engine is saved, so they use the new
						// engine's holders and prices.
						PriceView.recreateAllViews();
						FragmentUtils.propagateEventToAllFragments(fragment.getMtgActivity().getSupportFragmentManager(), "price.engine.changed", null);
					}
				});
			builder.create().show();
		}
	}
}
