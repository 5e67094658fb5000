/*
 * Keeps one shared PriceApi that matches the engine stored under the "priceEngine" preference. A
 * new one is built whenever the stored engine differs from the cached instance's. PriceEngine
 * reads and writes that preference by constant name, and it maps each engine to string resource
 * ids for a button and a settings label.
 */
package net.brisavia.android.mtg.price;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.price.cardshark.CardSharkApi;
import net.brisavia.android.mtg.price.tcgplayer.TcgPlayerApi;
import net.brisavia.android.mtg.price.undefined.UndefinedPriceApi;

public final class PriceApiFactory {
	/**
	 * Static and unsynchronized; it holds whichever context was passed by the call that created
	 * it.
	 */
	private static PriceApi<? extends CardPrice> mInstance;

	private PriceApiFactory() {
	}

	public static PriceApi<? extends CardPrice> getInstance(Context context) {
		PriceEngine priceEngine = PriceEngine.getCurrentPriceEngine(context);

		// The engine is checked on every call, so a preference change takes effect on the next
		// call. The new instance also rereads the caching days.
		if (mInstance == null || mInstance.getPriceEngine() != priceEngine) {
			switch (priceEngine) {
			case UNDEFINED:
				mInstance = new UndefinedPriceApi(context);
				break;
			case TCGPlayer:
				mInstance = new TcgPlayerApi(context);
				break;
			case CardShark:
				mInstance = new CardSharkApi(context);
				break;
			}
		}

		return mInstance;
	}

	public enum PriceEngine {
		UNDEFINED, TCGPlayer, CardShark;

		public static PriceEngine getCurrentPriceEngine(Context context) {
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			String priceEngineString = sharedPreferences.getString("priceEngine", UNDEFINED.toString());
			// Falls back to UNDEFINED when the preference is unset. valueOf throws
			// IllegalArgumentException if the stored text is not a constant name.
			return PriceEngine.valueOf(priceEngineString);
		}

		public static void setCurrentPriceEngine(Context context, PriceEngine priceEngine) {
			SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
			edit.putString("priceEngine", priceEngine.toString());
			edit.commit();
		}

		/**
		 * Gets the id for button string resource id.
		 * 
		 * @return the button string resource id
		 */
		public int getButtonTextResId() {
			// UNDEFINED keeps the prompt to choose an engine.
			int textResId = R.string.open_price_engine_selection;
			switch (this) {
			case UNDEFINED:
				break;
			case TCGPlayer:
				textResId = R.string.open_tcgplayer;
				break;
			case CardShark:
				textResId = R.string.open_cardshark;
				break;
			default:
				break;
			}
			return textResId;
		}

		public int getSettingTextResId() {
			int textResId = R.string.price_undefined;
			switch (this) {
			case UNDEFINED:
				break;
			case TCGPlayer:
				textResId = R.string.price_tcgplayer;
				break;
			case CardShark:
				textResId = R.string.price_cardshark;
				break;
			default:
				break;
			}
			return textResId;
		}
	}
}
