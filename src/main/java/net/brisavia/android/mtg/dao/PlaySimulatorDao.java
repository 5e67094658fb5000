package net.brisavia.android.mtg.dao;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.brisavia.android.mtg.deck.play.PlayLocation;
import net.brisavia.android.mtg.search.CardUtils;
import net.brisavia.android.mtg.sql.MtgContentProvider;
import net.brisavia.android.mtg.sql.MtgTrackerContentProvider;
import net.brisavia.android.mtg.sql.MtgTrackerContentProvider.DeckCards;

/**
 * This class holds, statically, the contents of 
 * the card deck for each play location.
 */
public final class PlaySimulatorDao {
	
	/**
	 * Collections.shuffle already permutes uniformly, so repeating it changes only the order, not
	 * the distribution.
	 */
	private static final int NUMBER_OF_SHUFFLES = 4;

	/**
	 * The expanded, unshuffled deck, with one map per physical copy. moveHandToLibrary refills the
	 * library from here without querying again.
	 */
	private static List<HashMap<String, String>> sInitialDeck = new ArrayList<HashMap<String, String>>();

	/**
	 * Every PlayLocation gets its list once, in the static block. Lists are only cleared and never
	 * replaced, so sCards.get never returns null for a location, and references handed out by
	 * getList keep tracking the live contents.
	 */
	private static Map<PlayLocation, ArrayList<HashMap<String, String>>> sCards = new HashMap<PlayLocation, ArrayList<HashMap<String, String>>>();
	
	static {
		PlayLocation [] locations = PlayLocation.values(); 
		for (int i = 0, j = locations.length; i < j; ++i ) {
			sCards.put( locations[i], new ArrayList<HashMap<String,String>>() );
		}
	}
	
	private PlaySimulatorDao() {
		// Don't allow instantiation of this class.
	}
	
	/**
	 * Cleans all the board and resets all the state.
	 * @param context Context
	 */
	public static void cleanAll( Context context ) {
		
		for ( PlayLocation location : PlayLocation.values() ) {
			ArrayList<HashMap<String, String>> locationCards = sCards.get(location);
			if ( locationCards == null ) {
				continue;
			}
			locationCards.clear();
		}
		
		broadcastChanges( context );
	}
	
	private static void broadcastChanges(Context context) {
		for ( PlayLocation location : PlayLocation.values() ) {
			Intent intent = new Intent();
			intent.setAction(location.getNotificationAction());
			context.sendBroadcast(intent);
		}
	}
	
	/**
	 * Resets the state of the game. This means, it clears the cards of every 
	 * location, repopulates the library with the contents 
	 * of the deck loaded, and <b>shuffles the library</b>. 
	 * 
	 * Calling this method also broadcasts a notification for every location.
	 * @param context Context
	 * @param deckId The ID of the deck to load.
	 */
	public static synchronized void resetGame( Context context, Long deckId ) {
		
		for ( PlayLocation location : PlayLocation.values() ) {
			ArrayList<HashMap<String, String>> locationCards = sCards.get(location);
			if ( locationCards == null ) {
				continue;
			}
			locationCards.clear();
		}
		
		populateLibrary( context, deckId );
		shuffleLibrary( context );
		
		broadcastChanges( context );
	}

	
	/**
	 * Obtains the Library list object. While it can be modified, it's strongly encouraged
	 * to use other methods in this class to perform operations. However, reading operations
	 * can be performed directly against this object.
	 * 
	 * <p><b>Anyways, do not modify this object nor hold a reference to it!!</b></p>
	 *  
	 * @return List<HashMap<String,String>>
	 */
	public static List<HashMap<String,String>> getLibrary() {
		return sCards.get( PlayLocation.Library );
	}
	
	/**
	 * This method populates the library with the contents of the deck loaded.
	 * Calling this method replaces all state for the library with this new data.
	 * Note that calling this method <b>will shuffle the library</b>, which
	 * broadcasts a Library notification.
	 * 
	 * @param context Context
	 */
	public static synchronized void populateLibrary( Context context, long deckId ) {

		ContentResolver cr = context.getContentResolver();
		// Both lists are emptied before the query so that loading a deck replaces the previous one
		// rather than appending to it.
		sCards.get( PlayLocation.Library ).clear();
		sInitialDeck.clear();
		

		// Query to get the main deck cards.
		Cursor deckCur = cr.query( MtgTrackerContentProvider.DeckCards.getContentUri(), 
						null, 
						"deck_id = " + deckId
						+ " AND amount > 0 ",
						null,
						null );
		
		int cardIdIndex = deckCur.getColumnIndex( "card_id" );
		int cardNameIndex = deckCur.getColumnIndex( "card_name" );
		int amountIndex = deckCur.getColumnIndex( "amount" );
		
		String costColumn = "cost";
		String typeColumn = "type";
		String cmcColumn = "cmc";
		
		String [] cardsProjection = new String [] { costColumn, typeColumn, cmcColumn };
		
		String cardId = null;
		String cardName = null;
		String cardCost = null;
		String cardType = null;
		String cardCmc = null;
		String cardTypeInt = null;
		
		String selection = "_id = ?";
		String [] selectArgs = new String [1];

		int amount = -1;
		int currentBuildId = 0;
		Cursor cardsCur = null;
		
		// Each deck row expands into `amount` maps. For example, a row with amount 2 followed by a
		// row with amount 1 produces _id values 0, 1 and 2.
		while( deckCur.moveToNext() ) {
			// Get the card id for this card.
			cardId = deckCur.getInt( cardIdIndex ) + "";
			cardName = deckCur.getString( cardNameIndex );
			amount = deckCur.getInt( amountIndex );
			cardCost = "";
			cardType = "";
			cardCmc = "";
			cardTypeInt = String.valueOf( 0 );

			// A card id of 0 or less skips the card lookup. The copies then keep an empty cost,
			// type and cmc, with cardTypeInt "0", so they land in the "other" battlefield group.
			if ( Integer.parseInt(cardId) > 0 ) {
				selectArgs[0] = cardId;

				cardsCur = cr.query( 
						MtgContentProvider.Cards.getContentUri(), 
						cardsProjection, 
						selection, 
						selectArgs, 
						null );
			
			
				if ( cardsCur.moveToFirst() ) {
					cardCost = cardsCur.getString( 0 );
					cardType = cardsCur.getString( 1 );
					cardCmc = cardsCur.getString( 2 );
					cardTypeInt = String.valueOf( CardUtils.getCardType(cardType) );
				}
				cardsCur.close();
			}
				
			for ( int i = 0; i < amount; ++i ) {
				
				HashMap<String,String> m = new HashMap<String,String>();

				m.put( "cardId", cardId );
				m.put( "cardName", cardName );
				m.put( "cardCost", cardCost );
				m.put( "cmc", cardCmc );
				m.put( "cardType", cardType );
				m.put( "cardTypeInt", cardTypeInt );
				
				// "_id" is unique per copy within one load, and moveCard, setTapped and isTapped
				// match on it. "cardId" is shared by every copy of the same card.
				m.put( "_id", currentBuildId + "" );
				sInitialDeck.add( m );
				
				++currentBuildId;
			}
		}
		deckCur.close();

	    // The library receives the same map objects that sInitialDeck holds. A field written on a
	    // card, such as "tapped", is therefore visible through both lists.
	    sCards.get( PlayLocation.Library ).addAll( sInitialDeck );
		
		shuffleLibrary( context );
	}
	
	public static void moveCard( ContentResolver cr, long cardId, PlayLocation from, PlayLocation to, int toIndex ) {

		String id = cardId + "";
		ArrayList<HashMap<String, String>> fromCollection = sCards.get(from);
		int found = -1;
		HashMap<String, String> cardMap = null;
		
		// The loop breaks right after the removal, so the cached size j is never used against the
		// shortened list.
		for ( int i = 0, j = fromCollection.size(); i < j; ++i ) {
			HashMap<String, String> m = fromCollection.get(i);
			if ( m.get( "_id" ).equals(id)) {
				// The card is removed before it is inserted. When from equals to, toIndex refers
				// to positions in the list after the removal. toIndex must lie between 0 and the
				// destination size, or add throws IndexOutOfBoundsException.
				cardMap = fromCollection.remove(i);
				found = i;
				break;
			}
		}
		// If card Map was not found, return.
		if ( found == -1 ) {
			return;
		}
		
		// We removed from the origin list, add it to the destination list.
		sCards.get(to).add( toIndex, cardMap );
	}
	
	public static int getCount(ContentResolver cr, PlayLocation location ) {
		return sCards.get( location ).size();
	}
	
	public static long getCardId( PlayLocation location, int index ) {
		return Long.parseLong( getCardField( location, index, "cardId" ) );
	}

	public static String getCardName( PlayLocation location, int index ) {
		return getCardField( location, index, "cardName" );
	}
	
	private static String getCardField( PlayLocation location, int index, String field ) {
		return sCards.get( location ).get(index).get(field);
	}
	
	/** 
	 * This method shuffles this library 4 times.
	 * 
	 * Calling this method broadcasts a Library notification intent.
	 * @param context
	 */
	public static void shuffleLibrary( Context context ) {
		
		// Ensure we shuffled it good...
		for ( int i = 0; i < NUMBER_OF_SHUFFLES; ++i ) {
			// Shuffles in place, so references obtained from getLibrary see the new order.
			Collections.shuffle( sCards.get( PlayLocation.Library ) );
		}
		
		Intent intent = new Intent();
		intent.setAction(PlayLocation.Library.getNotificationAction()); 
		context.sendBroadcast(intent);
	}
	
	public static synchronized boolean drawCard( ContentResolver cr ) {

		if ( getLibrary().isEmpty() ) {
			return false;
		}
		
		// Index 0 is the top of the library. The drawn card is appended to the end of the hand.
		HashMap<String, String> m = getLibrary().remove(0);
		sCards.get( PlayLocation.Hand ).add( m );
		
		return true;
	}
	
	public static void moveHandToLibrary( Context context ) {
		
		// Only the hand and library are reset. Other locations keep their cards. The library comes
		// back in build order, not shuffled, and no broadcast is sent.
		sCards.get( PlayLocation.Hand ).clear();
		
		getLibrary().clear();
		// Then we add back to library all the elements 
		// from the initial deck.
		getLibrary().addAll( sInitialDeck );
		
	}
	
	public static class CardNameComparator implements Comparator<Map<String, String>> {

		public int compare(Map<String, String> map1, Map<String, String> map2) {

			// Throws NullPointerException if either map has no "cardName".
			return map1.get("cardName").compareTo( map2.get("cardName") );
		}
	}
	
	/**
	 * The values 1 and 2 must stay in step with getBattlefieldOtherList, which excludes exactly
	 * these two cardTypeInt values.
	 */
	public static List<HashMap<String, String>> getBattlefieldLandsList() {
		return getBattlefieldList( DeckCards.CARDTYPE_LAND );
	}

	public static List<HashMap<String, String>> getBattlefieldCreaturesList() {
		return getBattlefieldList( DeckCards.CARDTYPE_CREATURE );
	}

	public static List<HashMap<String, String>> getBattlefieldOtherList() {
		
		// Returns a new sorted list, so the battlefield order is left unchanged. The maps
		// themselves are shared, not copied.
		ArrayList<HashMap<String,String>> src = sCards.get( PlayLocation.Battlefield );
		ArrayList<HashMap<String,String>> result = new ArrayList<HashMap<String, String>>();
		
		String landType = String.valueOf( DeckCards.CARDTYPE_LAND );
		String creatureType = String.valueOf( DeckCards.CARDTYPE_CREATURE );

		for ( HashMap<String, String> e : src ) {
			if ( e.get("cardTypeInt").equals(landType) 
					|| e.get("cardTypeInt").equals(creatureType)) {
				continue;
			} else {
				result.add(e);
			}
		}
		
		Collections.sort( result, new CardNameComparator() );
		
		return result;
	}
	
	private static List<HashMap<String, String>> getBattlefieldList( int type ) {
		
		ArrayList<HashMap<String,String>> src = sCards.get( PlayLocation.Battlefield );
		ArrayList<HashMap<String,String>> result = new ArrayList<HashMap<String, String>>();
		
		String typeString = String.valueOf( type );
		
		for ( HashMap<String, String> e : src ) {
			if ( e.get("cardTypeInt").equals(typeString) ) {
				result.add(e);
			}
		}
		
		Collections.sort( result, new CardNameComparator() );
		
		return result;
	}
	/**
	 * Returns the list object for a given location.
	 * This should be used for data lookup and observation only.</br>
	 * <br><b>DO NOT MODIFY THIS LIST!</b></br>
	 * @param location
	 * @return
	 */
	public static List<HashMap<String, String>> getList( PlayLocation location ) {
		return sCards.get( location );
	}
	
	public static void setTapped( long cardId, boolean value ) {
		
		final String id = String.valueOf( cardId );
		
		final ArrayList<HashMap<String,String>> battlefield = sCards.get( PlayLocation.Battlefield );
		for ( int i = 0, j = battlefield.size(); i < j; ++i ) {
			HashMap<String, String> m = battlefield.get(i);
			if ( m.get( "_id" ).equals(id) ) {
				// The tapped state is stored as the string "true" or "false". Only the first card
				// with a matching _id is changed.
				m.put( "tapped", String.valueOf(value) );
				break;
			} 
		}
		
	}
	
	public static boolean isTapped( long cardId ) {
		
		Boolean result = false;
		
		final String id = String.valueOf( cardId );
		
		final ArrayList<HashMap<String,String>> battlefield = sCards.get( PlayLocation.Battlefield );
		for ( int i = 0, j = battlefield.size(); i < j; ++i ) {
			HashMap<String, String> m = battlefield.get(i);
			if ( m.get( "_id" ).equals(id) ) {
				// Boolean.valueOf(null) is false, so a card that was never tapped reads as
				// untapped. An id not found on the battlefield also returns false.
				result = Boolean.valueOf( m.get( "tapped" ) );
				break;
			} 
		}

		return result;
	}
	
	public static void untapAllCards() {

		final ArrayList<HashMap<String,String>> battlefield = sCards.get( PlayLocation.Battlefield );
		
		final String falseStr = String.valueOf( false );
		
		int batSize = battlefield.size();
		for ( int i = 0; i < batSize; ++i ) {
			
			HashMap<String,String> m = battlefield.get(i);
			
			m.put( "tapped", falseStr );
			
		}
	}
}
