/*
 * Fills four price text views from a TcgPlayerPrice, running each figure through its own format
 * string resource; other price types are ignored. While loading, all four show a placeholder. A
 * click opens the given link in a browser through the fragment.
 */
package net.brisavia.android.mtg.price.tcgplayer;

import android.view.View;
import android.widget.TextView;

import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.price.Price;
import net.brisavia.android.mtg.price.PriceView;
import net.brisavia.android.mtg.utils.MtgBaseFragment;

/**
 * Shows the low, average, high and foil prices; PriceView hides the ones the display mode leaves out.
 */
public class TcgPlayerPriceViewHolder implements PriceView.PriceViewHolder {

	private TextView mLow;
	private TextView mAvg;
	private TextView mHigh;
	private TextView mFoil;

	public TcgPlayerPriceViewHolder(View priceLayout) {
		mLow = (TextView) priceLayout.findViewById(R.id.price_low);
		mAvg = (TextView) priceLayout.findViewById(R.id.price_avg);
		mHigh = (TextView) priceLayout.findViewById(R.id.price_high);
		mFoil = (TextView) priceLayout.findViewById(R.id.price_foil);
	}

	@Override
	public void setPriceViews(Price priceInfo) {
		// Any other Price type leaves the views as they were.
		if (priceInfo instanceof TcgPlayerPrice) {
			TcgPlayerPrice price = (TcgPlayerPrice) priceInfo;
			setText(mLow, R.string.tcg_price_low_format, price.lowPrice);
			setText(mAvg, R.string.tcg_price_avg_format, price.avgPrice);
			setText(mHigh, R.string.tcg_price_high_format, price.hiPrice);
			setText(mFoil, R.string.tcg_price_foil_format, price.foilPrice);
		}
	}

	private static void setText(TextView view, int formatResId, float value) {
		// The float is the only format argument. For example, a format like "$%.2f" turns 3.5 into
		// $3.50, formatted in the default locale.
		view.setText(String.format(view.getContext().getString(formatResId), value));
	}

	@Override
	public void displayLoadingPrices() {
		mLow.setText(R.string.loading_price);
		mAvg.setText(R.string.loading_price);
		mHigh.setText(R.string.loading_price);
		mFoil.setText(R.string.loading_price);
	}

	@Override
	public void reactToClick(MtgBaseFragment fragment, String url) {
		fragment.openInBrowser(url);
	}
}
