/*
 * Builds fixed content URIs under one authority, one static holder class per table path, to be
 * passed to a ContentResolver.
 */
package net.brisavia.android.mtg.sql;

import android.net.Uri;

/**
 * URIs of the free edition's tracker provider, from which ImportDialog copies its data. The
 * paths are those of MtgTrackerContentProvider.
 */
public final class MtgTrackerContentProviderPro {

	private static final String FREE_AUTHORITY = "net.brisavia.android.mtg.free.tracker";

	/**
	 * Joins scheme, authority and a path without leading slash; e.g. "decks" becomes the authority
	 * followed by "/decks".
	 */
	private static Uri getUri(String path) {
		return Uri.parse("content://" + FREE_AUTHORITY + "/" + path);
	}

	public static final class GamesImporter {
		public static Uri getContentUri() {
			return getUri("games");
		}
	}

	public static final class PlayersImporter {
		public static Uri getContentUri() {
			return getUri("players");
		}
	}

	public static final class DecksPlayerImporter {
		public static Uri getContentUri() {
			return getUri("decksplayer");
		}
	}

	public static final class DecksImporter {
		public static Uri getContentUri() {
			return getUri("decks");
		}
	}

	public static final class DeckCardsImporter {
		public static Uri getContentUri() {
			return getUri("deckcards");
		}
	}

	/**
	 * Private constructor: only the static members are meant for use.
	 */
	private MtgTrackerContentProviderPro() {
	}
}
