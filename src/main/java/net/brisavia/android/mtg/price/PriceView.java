/*
 * Shows prices for either one card or a card list, using a layout and holder chosen by the current
 * price engine. When bound to a card, it shows the locally stored price first. It starts a
 * PriceTask when that price is old, or when it is absent and the network is connected. The task
 * reports back through onCardPriceRetrieved, which drops results for a card or set no longer
 * shown. A static registry of live views lets recreateAllViews rebuild every layout after a
 * preference change.
 */
package net.brisavia.android.mtg.price;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.price.cardshark.CardSharkPriceViewHolder;
import net.brisavia.android.mtg.price.tcgplayer.TcgPlayerPriceViewHolder;
import net.brisavia.android.mtg.price.undefined.UndefinedPriceViewHolder;
import net.brisavia.android.mtg.search.card.SetInfo;
import net.brisavia.android.mtg.search.card.tasks.ExecutorTools;
import net.brisavia.android.mtg.utils.MtgBaseFragment;

public class PriceView extends FrameLayout implements View.OnClickListener, View.OnLongClickListener, PriceTask.CardPriceListener {
	/**
	 * Every live view is kept here so recreateAllViews can rebuild them after a preference change.
	 * A view stays listed until it is detached from its window, and is listed again when attached.
	 */
	private static List<PriceView> sListViews = new ArrayList<PriceView>();
	
	/**
	 * These two fields are looked up again in each new layout. Every engine layout must therefore
	 * contain the prices_line and price_error ids.
	 */
	private View prices_line;
	private TextView price_error;
	private MtgBaseFragment mParent;
	private String mCardId;
	private SetInfo mSetInfo;
	/**
	 * When non-null, the view is bound to a single card; binding a list clears it.
	 */
	private String mCardName;
	/**
	 * Taken from the last card price shown, and null for lists or when no local price exists. It
	 * is handed to the holder on tap.
	 */
	private String mUrl;
	/**
	 * Set only by list binding, and read when price_error is tapped.
	 */
	private CardListPrice<? extends CardPrice> mCardsListInfo;
	private PriceViewHolder mPriceHolder;
	
	private static void registerView(PriceView priceView) {
		sListViews.add(priceView);
	}
	
	private static void unregisterView(PriceView priceView) {
		sListViews.remove(priceView);
	}
	
	/**
	 * recreatePriceViews does not add to or remove from the list, so iterating it here is not
	 * disturbed.
	 */
	public static void recreateAllViews() {
		for (PriceView priceView : sListViews) {
			priceView.recreatePriceViews();
		}
	}
	
	public PriceView(Context context) {
		this(context, null);
	}

	public PriceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Registers before the first layout is built. The check in onAttachedToWindow keeps this
		// from producing a duplicate entry.
		registerView(this);
		recreatePriceViews();
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!sListViews.contains(this)) {
			registerView(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Removal on detach stops the static list from holding views that are no longer in a
		// window.
		unregisterView(this);
	}
	
	private void recreatePriceViews() {
		// Clears the previous engine's layout so only the new one remains.
		removeAllViews();
		PriceApiFactory.PriceEngine priceEngine = PriceApiFactory.PriceEngine.getCurrentPriceEngine(getContext());
		switch (priceEngine) {
		case CardShark:
			View cardsharkLayout = LayoutInflater.from(getContext()).inflate(R.layout.price_cardshark, null);
			mPriceHolder = new CardSharkPriceViewHolder(cardsharkLayout);
			addView(cardsharkLayout);
			break;
		case TCGPlayer:
			View priceLayout = LayoutInflater.from(getContext()).inflate(R.layout.price_tcgplayer, null);
			PriceDisplay priceDisplay = PriceDisplay.getPreferredPriceDisplay(getContext());
			// NormalFoil hides high and low and shows foil; LowAvgHigh does the reverse.
			if (priceDisplay == PriceDisplay.NormalFoil) {
				priceLayout.findViewById(R.id.price_high).setVisibility(View.GONE);
				priceLayout.findViewById(R.id.price_low).setVisibility(View.GONE);
				priceLayout.findViewById(R.id.price_foil).setVisibility(View.VISIBLE);
			} else {
				priceLayout.findViewById(R.id.price_high).setVisibility(View.VISIBLE);
				priceLayout.findViewById(R.id.price_low).setVisibility(View.VISIBLE);
				priceLayout.findViewById(R.id.price_foil).setVisibility(View.GONE);
			}
			mPriceHolder = new TcgPlayerPriceViewHolder(priceLayout);
			addView(priceLayout);
			break;
		case UNDEFINED:
			View priceUndefined = LayoutInflater.from(getContext()).inflate(R.layout.price_undefined, null);
			mPriceHolder = new UndefinedPriceViewHolder(priceUndefined);
			addView(priceUndefined);
			break;
		}
		// Searches the child just added, so the references follow the new layout.
		price_error = (TextView) findViewById(R.id.price_error);
		prices_line = findViewById(R.id.prices_line);
		prices_line.setOnClickListener(this);
		prices_line.setOnLongClickListener(this);

		// Rebinds the last card so it is priced by the new engine. A list-bound view has a null
		// mCardName, so it is not refilled.
		if (mCardName != null) {
			setPriceViews(mSetInfo, mCardName, mCardId, mParent);
		}
	}

	/**
	 * Clears mCardName so late card results are dropped and a rebuild does not rebind a card. A
	 * null list shows the loading error and leaves mUrl and mCardsListInfo unchanged.
	 */
	public void setPriceViews(CardListPrice<? extends CardPrice> priceListInfo, MtgBaseFragment parent) {
		mParent = parent;
		mCardName = null;
		setPriceToViews(priceListInfo);
		if (null != priceListInfo) {
			if (priceListInfo.getMissingCardsCount() > 0) {
				// The missing count fills the format string, for example 2 missing cards. Tapping
				// the text then lists their names.
				price_error.setText(String.format(getContext().getString(R.string.error_cards_missing),
						priceListInfo.getMissingCardsCount()));
				price_error.setVisibility(View.VISIBLE);
				price_error.setOnClickListener(this);
			}

			mUrl = null;
			mCardsListInfo = priceListInfo;
		}
	}
		
	public void setPriceViews(SetInfo cardSet, String cardName, String cardId, MtgBaseFragment parent) {
		mSetInfo = cardSet;
		mCardName = cardName;
		mCardId = cardId;
		mParent = parent;
		// A synchronous local lookup on the caller's thread; it makes no network request.
		CardPrice cardPrice = PriceApiFactory.getInstance(getContext()).getCardPriceFromLocalDb(cardId, mSetInfo);

		ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

		if (null != cardPrice) {
			mUrl = cardPrice.getUrl();
			prices_line.setVisibility(View.VISIBLE);
			setPriceToViews(cardPrice);
			
			// An old price stays on screen while a refresh runs, and that refresh starts whatever
			// the connectivity.
			if (cardPrice.isOld()) {
				PriceTask loadTask = new PriceTask(getContext(), cardName, mSetInfo, this);
				ExecutorTools.execute(loadTask, (Void[]) null);
			}
		} else {
			mUrl = null;
			// With no local price, a fetch starts only when a network is connected. Otherwise the
			// error shows at once.
			if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
				mPriceHolder.displayLoadingPrices();
				PriceTask priceTask = new PriceTask(getContext(), cardName, mSetInfo, this);
				ExecutorTools.execute(priceTask, (Void[]) null);
			} else {
				displayErrorLoading();
			}
		}
	}

	protected void displayErrorLoading() {
		prices_line.setVisibility(View.GONE);
		price_error.setVisibility(View.VISIBLE);
		price_error.setText(R.string.error_loading_price);
	}
	
	public void displayLoading(){
		prices_line.setVisibility(View.VISIBLE);
		price_error.setVisibility(View.GONE);
		mPriceHolder.displayLoadingPrices();
	}
	
	@Override
	public void onCardPriceRetrieved(CardPrice cardPrice, String cardName, SetInfo cardSet) {
		// The view may have been rebound to another card or set, or to a list, while the task ran,
		// so results for a different card or set are dropped. Two null sets count as a match.
		if (mCardName != null && mCardName.equals(cardName) && ((mSetInfo == null && cardSet == null) || (mSetInfo != null && mSetInfo.compareTo(cardSet) == 0))) {
			// A null result replaces whatever was shown with the loading error.
			if(null != cardPrice){
				mUrl = cardPrice.getUrl();
				setPriceToViews(cardPrice);
			} else {
				displayErrorLoading();
			}
		}
	}
	
	private void setPriceToViews(Price priceInfo) {
		if(null == priceInfo){
			displayErrorLoading();
			return;
		}

		// An old price is still displayed, with a warning shown above it.
		if(priceInfo.isOld()) {
			price_error.setVisibility(View.VISIBLE);
			price_error.setText(R.string.error_price_old);
		} else {
			price_error.setVisibility(View.GONE);
		}
		
		prices_line.setVisibility(View.VISIBLE);
		mPriceHolder.setPriceViews(priceInfo);
	}
	
	public void onClick(View clickedView){
		// Only list binding registers this click listener, so mCardsListInfo is set by then.
		if (clickedView.getId() == R.id.price_error) {
			CharSequence[] sequences = new CharSequence[mCardsListInfo.getMissingCardsCount()];
			for (int i = 0; i < mCardsListInfo.getMissingCardsCount(); i++) {
				sequences[i] = mCardsListInfo.getMissingCard(i);
			}
			AlertDialog dialog = new AlertDialog.Builder(getContext()).setTitle(getContext().getString(R.string.cards))
					.setItems(sequences, null).create();
			dialog.show();
		} 
		else if(clickedView.getId() == R.id.prices_line) {
			// A tap on the prices line is ignored until a parent fragment has been bound.
			if (mParent != null) {
				mPriceHolder.reactToClick(mParent, mUrl);
			}
		}
	}
	
	public String getUrl(){
		return mUrl;
	}
	
	/**
	 * Each engine supplies one holder, which fills its layout, shows the loading state and handles
	 * taps.
	 */
	public static interface PriceViewHolder {
		public void setPriceViews(Price priceInfo);
		public void displayLoadingPrices();
		public void reactToClick(MtgBaseFragment parent, String url);
	}

	@Override
	public boolean onLongClick(View clickedView) {
		UndefinedPriceViewHolder.showPriceProviderSelectionDialog(mParent);
		// Returning true consumes the long press, so no click follows it.
		return true;
	}
}
