/*
 * Shows a normal and a foil price in two text views, with placeholder strings while loading or
 * when a price is 0, and opens the price page in a browser on click. Single-card and list prices
 * are both shown, since both extend CardSharkPrice.
 */
package net.brisavia.android.mtg.price.cardshark;

import android.view.View;
import android.widget.TextView;

import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.price.Price;
import net.brisavia.android.mtg.price.PriceView;
import net.brisavia.android.mtg.utils.MtgBaseFragment;

public class CardSharkPriceViewHolder implements PriceView.PriceViewHolder {

	private TextView mPrice;
	private TextView mFoilPrice;

	public CardSharkPriceViewHolder(View rootView) {

		mPrice = (TextView) rootView.findViewById(R.id.price_normal);
		mFoilPrice = (TextView) rootView.findViewById(R.id.price_foil);
	}

	@Override
	public void setPriceViews(Price priceAsObject) {

		// Any other price type is ignored, and the views keep their current text.
		if (priceAsObject instanceof CardSharkPrice) {
			CardSharkPrice price = (CardSharkPrice) priceAsObject;
			// Zero means no known price, so the unknown text is shown instead of a formatted 0.
			if (price.price == 0) {
				mPrice.setText(R.string.price_normal_unknown);
			} else {
				mPrice.setText(String.format(
						mPrice.getContext().getString(
								R.string.price_normal_format), price.price));
			}

			if (price.foilPrice == 0) {
				mFoilPrice.setText(R.string.price_foil_unknown);
			} else {
				mFoilPrice.setText(String.format(
						mFoilPrice.getContext().getString(
								R.string.price_foil_format),
						price.foilPrice));
			}
		}
	}

	@Override
	public void displayLoadingPrices() {
		mPrice.setText(R.string.loading_price);
		mFoilPrice.setText(R.string.loading_price);
	}

	/**
	 * The url is handed unchanged to the fragment's openInBrowser.
	 */
	@Override
	public void reactToClick( MtgBaseFragment fragment, String url ) {
		fragment.openInBrowser( url );
	}
}
