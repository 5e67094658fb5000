/*
 * Shows one printing's card image at a time, with arrows that step through the printings list
 * CardFragment shares. updateCurrentSet does all redrawing: it shows a placeholder and recycles
 * the last bitmap. It then cancels any pending tasks and starts new ones for the card image and
 * the set symbol. Both callbacks check that the result still belongs to the current printing
 * before showing it. The arrow handlers clamp mCurrentSet to the ends of mSetsArray, and tapping
 * the image toggles it between normal size and a scale that fills the screen.
 */
package net.brisavia.android.mtg.search.card;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.price.PriceView;
import net.brisavia.android.mtg.search.card.tasks.DownloadImageTask;
import net.brisavia.android.mtg.search.tasks.GetSetImageTask;

public class CardImageTab extends CardGenericTab implements DownloadImageTask.DownloadImageTaskListener,
		GetSetImageTask.SetImageTaskListener {

	/**
	 * The same list object CardFragment builds and sorts, so index order here follows that sort.
	 */
	private List<SetInfo>	mSetsArray;
	private int				mCurrentSet;
	private String			mCardName;
	private PriceView		mPriceView;
	private String			mCardId;
	/**
	 * The bitmap currently on screen; it is recycled before the next image replaces it and when
	 * the view is destroyed.
	 */
	private Bitmap			mLastBitmap			= null;
	private FragmentActivity mActivity;
	/**
	 * Computed once, on the first tap, from the screen and image sizes; 0 means not yet computed.
	 */
	private float mCardImageXScale;
	private float mCardImageYScale;

	private DownloadImageTask mLoadImageTask;
	private GetSetImageTask setImageTask;

	public CardImageTab(CardFragment fragment, int buttonId, int layoutResId, ViewGroup tabsRoot) {
		super(fragment, buttonId, layoutResId, tabsRoot);

		mActivity = fragment.getActivity();
		mCurrentSet = 0;
	}

	@Override
	protected void onViewSelected(View view) {
		findViewById(R.id.arrow_right).setOnClickListener(this);
		findViewById(R.id.arrow_left).setOnClickListener(this);
		findViewById(R.id.card_image_set_name).setOnClickListener(this);

		mPriceView = (PriceView) findViewById(R.id.price_image_tab);

		// The first draw when the tab opens has no fade; arrow presses redraw with the fade.
		updateCurrentSet(false);
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			super.onClick(v);
		} else if (v.getId() == R.id.arrow_left) {
			showPrevSetImage();
		} else if (v.getId() == R.id.arrow_right) {
			showNextSetImage();
		} else if (v.getId() == R.id.card_image_set_name) {
			mFragment.openSetsLegal();
		} else if (v.getId() == R.id.card_image) {
			toggleCardImageSize(v);
		} else {
			super.onClick(v);
		}
	}

	private void toggleCardImageSize(View v) {
		if (mCardImageXScale == 0) {
			final Display display = mActivity.getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			// Example: a 1080x1920 screen and a 360x500 image give scales 3.0 and 3.84, so each
			// axis is stretched to the screen on its own.
			mCardImageXScale = (float) size.x / (float) v.getWidth();
			mCardImageYScale = (float) size.y / (float) v.getHeight();
		}
		
		// Any scale other than exactly 1 counts as enlarged, so the next tap restores the normal
		// size.
		if (v.getScaleX() == 1) {
			v.animate().scaleX(mCardImageXScale).scaleY(mCardImageYScale).start();
		} else {
			v.animate().scaleX(1).scaleY(1).start();
		}
	}

	private synchronized void showPrevSetImage() {
		// Clamped at 0, so a press at the first printing just reloads it.
		mCurrentSet--;
		if (mCurrentSet < 0) {
			mCurrentSet = 0;
		}
		updateCurrentSet();
	}

	private synchronized void showNextSetImage() {
		mCurrentSet++;
		// Clamped to the last index, so a press at the last printing reloads it.
		if (mCurrentSet > mSetsArray.size() - 1) {
			mCurrentSet = mSetsArray.size() - 1;
		}
		updateCurrentSet();
	}

	private void updateCurrentSet() {
		updateCurrentSet(true);
	}

	private void updateCurrentSet(boolean animate) {
		TextView textView = (TextView) findViewById(R.id.card_loading);
		textView.setText(getString(R.string.card_image_loading));
		textView.setVisibility(View.VISIBLE);
		ImageView cardImage = (ImageView) findViewById(R.id.card_image);

		// The old bitmap is recycled here; mLastBitmap is replaced only when the next download
		// completes.
		releaseBitmap();

		cardImage.setImageResource(R.drawable.unknown_card);
		if (animate) {
			cardImage.clearAnimation();
			Animation fadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
			cardImage.setAnimation(fadeIn);
			fadeIn.start();
		}

		// With no printings, no download starts, so the placeholder and loading text stay on
		// screen.
		if (mSetsArray.isEmpty()) {
			findViewById(R.id.arrow_left).setVisibility(View.GONE);
			findViewById(R.id.arrow_right).setVisibility(View.GONE);
		} else {
			SetInfo cardSet = mSetsArray.get(mCurrentSet);
			((TextView) findViewById(R.id.card_image_set_name)).setText(cardSet.getName());

			if (mSetsArray.size() == 1) {
				findViewById(R.id.arrow_left).setVisibility(View.GONE);
				findViewById(R.id.arrow_right).setVisibility(View.GONE);
			} else {
				findViewById(R.id.arrow_left).setVisibility(View.VISIBLE);
				findViewById(R.id.arrow_right).setVisibility(View.VISIBLE);

				// The arrows stay visible but are disabled at either end. Example: with 3
				// printings at index 2, only the left arrow is enabled.
				findViewById(R.id.arrow_left).setEnabled(mCurrentSet > 0);
				findViewById(R.id.arrow_right).setEnabled((mCurrentSet < mSetsArray.size() - 1));
			}

			String multiverseId = cardSet.getMultiverseId();

			// Cancelling the earlier task, together with the multiverse id check in the callback,
			// stops a slow earlier download from appearing over the new printing.
			if (mLoadImageTask != null) {
				mLoadImageTask.cancel(true);
			}
			
			mLoadImageTask = new DownloadImageTask(this, getContext(), animate);
			mLoadImageTask.executeSomehow(mCardName, cardSet.getImageDir(), multiverseId);
			
			mPriceView.setPriceViews(cardSet, mCardName, mCardId, mFragment);

			// Stays hidden until the set symbol for this printing arrives.
			findViewById(R.id.card_image_set_image).setVisibility(View.INVISIBLE);

			if (setImageTask != null) {
				setImageTask.cancel(true);
			}
			setImageTask = new GetSetImageTask(cardSet, this);
			setImageTask.executeSomehow();
		}
	}

	private void releaseBitmap() {
		if (mLastBitmap != null) {
			mLastBitmap.recycle();
		}
	}

	/**
	 * Keeps only the name, id and list; the list is held by reference, so the tab sees exactly the
	 * list CardFragment built and sorted.
	 */
	public void setCurrentCursor(Cursor c, String name, String cardId, List<SetInfo> setsArray) {
		mCardName = name;
		mCardId = cardId;
		mSetsArray = setsArray;
	}

	@Override
	public void onDownloadSetImageCompleted(Bitmap bitmap, String setName) {
		try {
			// Comparing names drops a symbol that arrives after the user has moved to another
			// printing. The catch leaves the symbol hidden on any failure, including an index
			// outside the list.
			if (bitmap != null && mSetsArray.get(mCurrentSet).getName().equals(setName)) {
				ImageView setImageView = (ImageView) findViewById(R.id.card_image_set_image);
				setImageView.setImageBitmap(bitmap);
				setImageView.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			// Ignore - this is non-crucial error
		}
	}

	@Override
	public void onDownloadCardImageCompleted(final Bitmap bitmap, String multiverseId, final boolean animate) {
		if (mActivity != null) {
			SetInfo cardSet = mSetsArray.get(mCurrentSet);

			// A mismatch means the download belongs to an earlier printing, so it is logged and
			// not shown.
			if (!cardSet.getMultiverseId().equals(multiverseId)) {
				Log.e("CardImageTab", "wrong multiverse Id received: " + multiverseId + ", expecting " + cardSet.getMultiverseId());
			} else {
				// View changes are posted to the UI thread because this callback may arrive on
				// another thread.
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mLastBitmap = bitmap;
						TextView textView = (TextView) findViewById(R.id.card_loading);
						final ImageView cardImage = (ImageView) findViewById(R.id.card_image);
						cardImage.setVisibility(View.VISIBLE);

						// A null bitmap shows the error image and message instead of the card.
						if (bitmap == null) {
							textView.setText(getString(R.string.card_image_error));
							cardImage.setImageResource(R.drawable.card_image_error);
						} else {
							textView.setVisibility(View.GONE);
							cardImage.setImageBitmap(bitmap);

							if (animate) {
								cardImage.clearAnimation();
								Animation fadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
								cardImage.setAnimation(fadeIn);
								fadeIn.start();
							}
						}

					}
				});
			}
		}
	}

	public void setCurrentSet(int i) {
		// The index is used as given, so it must lie inside the printings list.
		mCurrentSet = i;
		updateCurrentSet();
	}

	/**
	 * Only records the index; the image is drawn when the tab is next selected. An unknown short
	 * name leaves the index unchanged.
	 */
	public void setCurrentSet(String setShortName) {
		if (setShortName == null || setShortName.length() == 0) {
			return;
		} else {
			for (int i = 0; i < mSetsArray.size(); i++) {
				if (mSetsArray.get(i).getShortName().equals(setShortName)) {
					mCurrentSet = i;
					break;
				}
			}
		}
	}

	public void onDestroyView() {
		releaseBitmap();
	}
}
