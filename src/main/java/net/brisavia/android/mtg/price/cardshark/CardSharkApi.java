/*
 * Fetches card prices from a remote XML price service and caches them through the tracker content
 * provider. getPrice cleans the card name, then getOnlinePrice builds a GET query, parses the
 * reply with CardSharkPriceXMLHandler and passes the parsed price to the inherited updateCardInfo
 * along with the set and the original name. updateCardPrice writes one cache row per card and set.
 * getCardPriceFromLocalDb reads such a row back, with its age judged by CardSharkCardPrice, and
 * cleanCache empties the table. The base URL can be overridden through a key in the default shared
 * preferences.
 */
package net.brisavia.android.mtg.price.cardshark;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;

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

public class CardSharkApi extends PriceApi<CardSharkCardPrice> {

	/**************************************************************************
	 * Static Constants
	 **************************************************************************/

	private static final String CARDSHARK_BASE_URL = "http://www.cardshark.com/API/MTGTracker/Get-Price.aspx?";

	/**
	 * Sent as the apiKey parameter of every request that getOnlinePrice builds.
	 */
	private static final String CARDSHARK_API_KEY = "YOUR_CARDSHARK_API_KEY";

	/**************************************************************************
	 * Public Methods
	 **************************************************************************/

	public CardSharkApi(Context context) {
		super(context);
	}

	@Override
	protected CardListPrice<CardSharkCardPrice> createCardListItem() {
		// Card lists are totalled in a CardSharkListPrice, which starts out fresh and becomes old
		// as soon as any old card is added.
		return new CardSharkListPrice();
	}

	@Override
	public PriceApiFactory.PriceEngine getPriceEngine() {
		return PriceApiFactory.PriceEngine.CardShark;
	}

	/**
	 * Builds the search name in three steps. A ' // ' between the halves of a split card becomes
	 * one space, so 'A // B' is searched as 'A B'. Any text from the first '(' on is cut off and
	 * the rest trimmed, so 'Plains (2)' becomes 'Plains'. A dash after the first character of the
	 * original name triggers two searches. The original name is passed along for the cache update.
	 */
	@Override
	public CardSharkCardPrice getPrice(String cardName, SetInfo setInfo) {
		String cardNameNoSplit = cardName;

		// Split card names like 'Fire // Ice'
		if (cardName.indexOf("//") > 1) {
			cardNameNoSplit = cardName.replace(" // ", " ");
		}

		// Strip any parenthesized suffix from the name
		int pi = cardNameNoSplit.indexOf('(');
		// A '(' at index 0 is left alone, since pi must be positive.
		if (pi > 0) {
			cardNameNoSplit = cardNameNoSplit.substring(0, pi).trim();
		}

		// Names with a dash are searched both as they are and with the
		// dash replaced by a space.
		if (cardName.indexOf("-") > 0) {
			// The dash test reads the original cardName, not the cleaned one.
			return performTwoSearchesAndTakeHigherPrice(cardNameNoSplit,
					setInfo, cardName);
		} else {
			return getOnlinePrice(cardNameNoSplit, setInfo, cardName);
		}
	}

	/**
	 * Queries the service twice, once with the cleaned name and once with every dash turned into a
	 * space, and keeps the result with the higher normal price. A tie or a null first result
	 * returns the second result, so null comes back only when both searches fail; for example,
	 * 2.50 and 3.00 give the 3.00 result. Both searches pass originalName, so each one that
	 * succeeds reaches updateCardInfo.
	 */
	private CardSharkCardPrice performTwoSearchesAndTakeHigherPrice(
			String cardNameNoSplit, SetInfo setInfo, String originalName) {
		CardSharkCardPrice firstCardPrice = getOnlinePrice(cardNameNoSplit,
				setInfo, originalName);

		String nameWithoutDashes = cardNameNoSplit.replace("-", " ");
		CardSharkCardPrice secondCardPrice = getOnlinePrice(nameWithoutDashes, setInfo,
				originalName);

		if (firstCardPrice != null) {
			if (secondCardPrice == null) {
				return firstCardPrice;
			} else if (firstCardPrice.price > secondCardPrice.price) {
				return firstCardPrice;
			}
		}

		return secondCardPrice;
	}

	/**
	 * Returns null on any status other than 200 and on any exception, including a
	 * NumberFormatException from the handler's Float.valueOf; the exception is only printed.
	 */
	private CardSharkCardPrice getOnlinePrice(String cardNameNoSplit,
			SetInfo setInfo, String originalName) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet request = new HttpGet();
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();

		nvps.add(new BasicNameValuePair("apiKey", CARDSHARK_API_KEY));
		nvps.add(new BasicNameValuePair("CardName", cardNameNoSplit));
		// Without a set, the CardSet parameter is left out and the search is by name alone.
		if (setInfo != null) {
			nvps.add(new BasicNameValuePair("CardSet", setInfo
					.getCardSharkName()));
		}

		// The preference value is joined directly to the encoded parameters, so an override must
		// end with the query separator, as the default does.
		request.setURI(URI.create(PreferenceManager.getDefaultSharedPreferences(Application.sContext).getString("priceServerCardShark", CARDSHARK_BASE_URL)
				+ URLEncodedUtils.format(nvps, "utf-8")));

		try {

			HttpResponse response = httpClient.execute(request);
			StatusLine status = response.getStatusLine();
			if (status.getStatusCode() != HttpStatus.SC_OK) {
				return null;
			}

			CardSharkPriceXMLHandler handler = new CardSharkPriceXMLHandler();
			SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
			XMLReader reader = parser.getXMLReader();
			// Refuse external entities in the response.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setContentHandler(handler);
			reader.parse(new InputSource(response.getEntity().getContent()));

			// This runs before the return, so a successful parse reaches updateCardInfo before the
			// caller sees the price.
			updateCardInfo(handler.info, setInfo, originalName);

			return handler.info;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Upserts the cache row keyed by card id and set id. The card id is looked up from the name
	 * through CardUtils; the first matching row is updated by its _id, otherwise a new row is
	 * inserted. The timestamp is the current time in milliseconds, which CardSharkCardPrice later
	 * compares with the caching days.
	 */
	@Override
	protected void updateCardPrice(String name, String setId,
			CardSharkCardPrice price) {
		final ContentResolver cr = getContentResolver();
		final String cardId = CardUtils.getCardId(cr, name);
		final ContentValues values = new ContentValues();
		values.put("card_id", cardId);
		values.put("set_id", setId);
		values.put("price", price.price);
		values.put("price_foil", price.foilPrice);
		values.put("url", price.url);
		values.put("timestamp", System.currentTimeMillis());
		final Cursor c = cr.query(MtgTrackerContentProvider.CardSharkPrices.getContentUri(), null,
				"card_id = ? AND set_id = ?", new String[] { cardId, setId }, null);

		if (c.getCount() > 0) {
			c.moveToFirst();
			final long id = c
					.getLong(c.getColumnIndex("_id"));
			cr.update(MtgTrackerContentProvider.CardSharkPrices.getContentUri(), values,
					"_id = " + id, null);

		} else {
			cr.insert(MtgTrackerContentProvider.CardSharkPrices.getContentUri(), values);
		}

		c.close();
	}

	/**
	 * @param cardId
	 * @param setInfo
	 * 
	 * @return The cached price info for the given <var>cardId</var> and <var>
	 *         setInfo</var>, an empty price if <var>cardId</var> is null, or
	 *         null if nothing is cached.
	 * 
	 */
	@Override
	public CardSharkCardPrice getCardPriceFromLocalDb(String cardId,
			SetInfo setInfo) {

		CardSharkCardPrice sharkCard = null;
		// Set id '-1' is used when there is no set or the set's service name is empty.
		String setId = "-1";
		if (cardId == null) {

			// A null card id gives an empty price, whose zero prices make isMissing return true.
			sharkCard = new CardSharkCardPrice();

		} else {

			final ContentResolver cr = getContentResolver();

			// The set's _id is found in the set table by its service name and then used to match
			// the cached row.
			if (setInfo != null && setInfo.getCardSharkName().length() > 0) {

				Cursor c = cr.query(MtgContentProvider.Sets.getContentUri(), null,
						"cardSharkName = ?",
						new String[] { setInfo.getCardSharkName() }, null);
				c.moveToFirst();
				setId = c.getString(c.getColumnIndex("_id"));
				c.close();
			}

			// cardId is matched directly against card_id.
			Cursor c = cr.query(MtgTrackerContentProvider.CardSharkPrices.getContentUri(), null,
					"card_id = ? AND set_id = ?", new String[] {
							cardId, setId }, null);

			if (c.getCount() > 0) {
				c.moveToFirst();
				// CardSharkCardPrice marks the entry old when caching is off or when its age
				// exceeds getCachingDays() days.
				sharkCard = new CardSharkCardPrice(c, getCachingDays());
			}
			c.close();
		}

		return sharkCard;
	}

	/**
	 * Deletes every row of this engine's price table, so later getCardPriceFromLocalDb calls
	 * return null until prices are stored again.
	 */
	@Override
	public void cleanCache() {
		final ContentResolver cr = getContentResolver();
		cr.delete(MtgTrackerContentProvider.CardSharkPrices.getContentUri(), null, null);
	}

}
