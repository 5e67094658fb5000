package net.brisavia.android.mtg.search.card;

import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.price.PriceView;
import net.brisavia.android.mtg.search.tasks.GetSetImageTask;
import net.brisavia.android.mtg.utils.MtgBaseFragment;

/**
 * Row of a card's set: set name, rarity, set symbol and the card's price in that set.
 */
public class CardSetViewHolder implements GetSetImageTask.SetImageTaskListener {

	private TextView mName;
	private TextView mRarity;
	private ImageView mImage;
	private PriceView mPrice;
	private DisplayMetrics mMetrics;
	private SetInfo mSet;

	public CardSetViewHolder(View row, DisplayMetrics metrics) {
		mName = (TextView) row.findViewById(R.id.set_name);
		mRarity = (TextView) row.findViewById(R.id.set_rarity);
		mImage = (ImageView) row.findViewById(R.id.set_image);
		mPrice = (PriceView) row.findViewById(R.id.set_price);
		mMetrics = metrics;
	}

	public void populateSet(SetInfo set, MtgBaseFragment fragment, String cardName, String cardId) {
		mSet = set;
		mName.setText(set.getName());
		mRarity.setText(set.getRarity());
		mPrice.setPriceViews(set, cardName, cardId, fragment);

		Bitmap image = GetSetImageTask.getFromDisk(set);
		if (image == null) {
			mImage.setVisibility(View.INVISIBLE);
			GetSetImageTask.getSetImage(set, this);
		} else {
			showImage(image);
		}
	}

	private void showImage(Bitmap image) {
		// Symbols are stored in pixels; scaled here to density-independent size.
		mImage.setImageBitmap(Bitmap.createScaledBitmap(image, (int) (image.getWidth() * mMetrics.density),
				(int) (image.getHeight() * mMetrics.density), true));
		mImage.setVisibility(View.VISIBLE);
	}

	@Override
	public void onDownloadSetImageCompleted(Bitmap image, String setName) {
		// The row may have been recycled for another set meanwhile.
		if (image != null && mSet.getName().equals(setName)) {
			showImage(image);
		}
	}
}
