/*
 * Callbacks a SearchController needs from its host screen: enabling controls, opening card screens
 * or a browser, view and context lookup, running on the UI thread and two feature flags.
 * Quick-action menu events come in through QuickActionViewListener.
 */
package net.brisavia.android.mtg.search;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.view.View;

import net.brisavia.android.mtg.search.shared.CardList;
import net.brisavia.android.mtg.utils.QuickActionViewListener;

public interface SearchControllerListener extends QuickActionViewListener {
    void enableControls(boolean enabled);
    /**
     * position is the index within cardList.
     */
    void openCardActivity(CardList cardList, int position);
    void openSingleCardActivity(long cardId);
    void openInBrowser(String url);

    View findViewById(int resourceId);
    Context getContext();
    ContentResolver getContentResolver();
    Activity getActivity();
    void finish();
    boolean isProVersion();
    boolean isAdvancedSearchUnlocked();
    void runOnUiThread(Runnable runnable);

    void onAdvancedSearchUnlockClicked();
}
