/*
 * Fetches card prices from a second remote XML price service and caches them through the tracker
 * content provider. getPrice rewrites the card name into the form the service expects, sends a GET
 * query, parses the product element with TcgPlayerCardPriceXMLHandler and passes the result to the
 * inherited updateCardInfo with the original name. updateCardPrice and getCardPriceFromLocalDb
 * write and read one cache row per card and set, and cleanCache empties that table. Network and
 * parse failures reach the caller unchecked.
 */
package net.brisavia.android.mtg.price.tcgplayer;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.brisavia.android.mtg.Application;
import net.brisavia.android.mtg.price.CardListPrice;
import net.brisavia.android.mtg.price.PriceApi;
import net.brisavia.android.mtg.price.PriceApiFactory;
import net.brisavia.android.mtg.search.CardUtils;
import net.brisavia.android.mtg.search.card.SetInfo;
import net.brisavia.android.mtg.sql.MtgContentProvider;
import net.brisavia.android.mtg.sql.MtgTrackerContentProvider;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class TcgPlayerApi extends PriceApi<TcgPlayerCardPrice> {

	/**************************************************************************
	 * Static Constants
	 **************************************************************************/

	private static final String TCGPLAYER_BASE_URL = "http://partner.tcgplayer.com/x3/phl.asmx/p?";

	/**************************************************************************
	 * Public Methods
	 **************************************************************************/

	public TcgPlayerApi(Context context) {
		super(context);
	}

	/**
	 * Rewrites the name in this order: Æ and æ become Ae and ae; one name is replaced outright;
	 * 'Séance', in any letter case, loses its accent; û becomes u. Finally everything from the
	 * first '(' on is cut off without trimming, so 'Plains (2)' is sent as 'Plains ' with the
	 * space kept.
	 */
	@Override
	public TcgPlayerCardPrice getPrice(String cardName, SetInfo setInfo) {
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet request = new HttpGet();
			String cardNameNoSplit = cardName.replace("Æ", "Ae").replace("æ", "ae");

			// Map the truncated name "rathi Berserker" to "Aerathi Berserker".
			if (cardName.startsWith("rathi Berserker")) {
				cardNameNoSplit = "Aerathi Berserker";
			}

			if (cardNameNoSplit.contains("é")
					&& cardNameNoSplit.equalsIgnoreCase("Séance")) {
				// Only the card "Séance" loses its accent.
				cardNameNoSplit = cardNameNoSplit.replace("é", "e");
			}
			cardNameNoSplit = cardNameNoSplit.replace("û", "u");

			// Strip any parenthesized suffix from the name
			int pi = cardNameNoSplit.indexOf('(');
			if (pi > 0) {
				cardNameNoSplit = cardNameNoSplit.substring(0, pi);
			}

			// When no set is known an empty set name is sent, so the s parameter is always
			// present.
			String tcgPlayerName = "";
			if (setInfo != null) {
				tcgPlayerName = setInfo.getTcgPlayerName();
			}

			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			// The pk, s and p parameters carry the partner key, the set name and the product name.
			nvps.add(new BasicNameValuePair("pk", "YOUR_TCGPLAYER_PARTNER_KEY"));
			nvps.add(new BasicNameValuePair("s", tcgPlayerName));
			nvps.add(new BasicNameValuePair("p", cardNameNoSplit));

			// As in the other engine, the preference value is joined directly to the encoded
			// query, so it must end with the separator.
			request.setURI(URI.create(PreferenceManager.getDefaultSharedPreferences(Application.sContext).getString("priceServerTcgPlayer", TCGPLAYER_BASE_URL)
					+ URLEncodedUtils.format(nvps, "utf-8")));

			HttpResponse response = httpClient.execute(request);
			StatusLine status = response.getStatusLine();
			// Any status other than 200 returns null without touching the cache.
			if (status.getStatusCode() == HttpStatus.SC_OK) {

				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();

				SAXParser parser = SAXParserFactory.newInstance()
						.newSAXParser();
				XMLReader reader = parser.getXMLReader();
				// Refuse external entities in the response.
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				TcgPlayerCardPriceXMLHandler handler = new TcgPlayerCardPriceXMLHandler();
				reader.setContentHandler(handler);
				reader.parse(new InputSource(is));

				// updateCardInfo gets the caller's cardName, not the rewritten search name.
				updateCardInfo(handler.info, setInfo, cardName);

				return handler.info;
			}
			return null;
		} catch (Throwable t) {
			// Every failure, checked or not, leaves through sneakyThrow, so an IOException or
			// SAXException reaches the caller unwrapped even though getPrice declares neither.
			throw sneakyThrow(t);
		}
	}

	@Override
	public PriceApiFactory.PriceEngine getPriceEngine() {
		return PriceApiFactory.PriceEngine.TCGPlayer;
	}

	/**
	 * @param cardId
	 * @param setInfo
	 * 
	 * @return The cached price info for the given <var>cardId</var> and <var>
	 *         setInfo</var>, or null if nothing is cached.
	 * 
	 */
	@Override
	public TcgPlayerCardPrice getCardPriceFromLocalDb(String cardId,
			SetInfo setInfo) {

		TcgPlayerCardPrice tcgCard = null;

		// Set id '-1' stands for no set or an empty set name.
		String setId = "-1";

		final ContentResolver cr = getContentResolver();

		// The set's _id is found by matching its service name against the tcg_player_id column.
		if (setInfo != null && setInfo.getTcgPlayerName().length() > 0) {

			String tcgPlayerName = setInfo.getTcgPlayerName();
			Cursor c = cr.query(MtgContentProvider.Sets.getContentUri(), null,
					"tcg_player_id = ?", new String[] { tcgPlayerName },
					null);
			c.moveToFirst();
			setId = c.getString(c.getColumnIndex("_id"));
			c.close();
		}

		Cursor c = cr.query(MtgTrackerContentProvider.TcgPlayerPrices.getContentUri(), null,
				"card_id = ? AND set_id = ?", new String[] { cardId, setId }, null);

		if (c.getCount() > 0) {
			c.moveToFirst();

			// The TcgPlayerCardPrice constructor decides staleness from the row's timestamp and
			// getCachingDays().
			tcgCard = new TcgPlayerCardPrice(c, getCachingDays());

		}

		c.close();

		return tcgCard;
	}

	/**
	 * Performs the same upsert as the other engine, keyed by card id and set id. It stores the
	 * four prices, the service product id, the link and the current time in milliseconds.
	 */
	@Override
	protected void updateCardPrice(String name, String setId,
			TcgPlayerCardPrice price) {
		final ContentResolver cr = getContentResolver();
		final String cardId = CardUtils.getCardId(cr, name);
		final ContentValues values = new ContentValues();
		values.put("card_id", cardId);
		values.put("set_id", setId);
		values.put("price_hi", price.hiPrice);
		values.put("price_avg", price.avgPrice);
		values.put("price_low", price.lowPrice);
		values.put("price_foil", price.foilPrice);
		values.put("tcgplayerId", price.tcgPlayerId);
		values.put("url", price.mUrl);
		values.put("timestamp", System.currentTimeMillis());
		final Cursor c = cr.query(MtgTrackerContentProvider.TcgPlayerPrices.getContentUri(), null,
				"card_id = ? AND set_id = ?", new String[] {
						cardId, setId }, null);

		if (c.getCount() > 0) {
			c.moveToFirst();
			final long id = c
					.getLong(c.getColumnIndex("_id"));
			cr.update(MtgTrackerContentProvider.TcgPlayerPrices.getContentUri(), values,
					"_id = " + id, null);

		} else {
			cr.insert(MtgTrackerContentProvider.TcgPlayerPrices.getContentUri(), values);
		}

		c.close();
	}

	@Override
	protected CardListPrice<TcgPlayerCardPrice> createCardListItem() {
		return new TcgPlayerCardListPrice();
	}

	/**
	 * Deletes every row of this engine's price table, so later lookups return null until prices
	 * are stored again.
	 */
	@Override
	public void cleanCache() {
		final ContentResolver cr = getContentResolver();
		cr.delete(MtgTrackerContentProvider.TcgPlayerPrices.getContentUri(), null, null);

	}

	// Rethrows any exception unchanged without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Because T is erased, the cast is unchecked and does nothing at run time, so the original
		// throwable is thrown as it is. The RuntimeException return type only lets callers write
		// throw sneakyThrow(t) so the compiler sees that branch end.
		throw (T) thrown;
	}
}
