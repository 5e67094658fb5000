/*
 * Base fragment shared by the app's screens. onCreateView inflates the subclass layout and caches
 * the primary text color and the theme background color, which later serve as the selected-tab
 * colors. Subclasses register tabs after the view is created; onTabChanged then marks exactly one
 * matching tab as selected and records its position and id. Overridable hooks drive the
 * menu-selector dialog and the per-row quick-action popup. Other members forward navigation and
 * unlock checks to the hosting MtgBaseBaseActivity, which every caller assumes hosts the fragment.
 */
package net.brisavia.android.mtg.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.PopupMenu;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.List;

import net.brisavia.android.mtg.Application;
import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.search.SortMode;
import net.brisavia.android.mtg.search.shared.CardList;

public abstract class MtgBaseFragment extends Fragment implements PopupMenu.OnDismissListener, QuickActionViewListener, TabManager {

	private static final long TIME_BETWEEN_HEADER_ANIMATIONS = 300;
	/**
	 * Set on each setAnimatingHeader call; canAnimateHeader measures the cool-down from it.
	 */
	private long mAnimationTimestamp;
	
	/**
	 * Both colors are filled in onCreateView and returned by the selected-tab color getters; they
	 * are zero before the view exists.
	 */
	private int mTextColorPrimary;
	private int mBgColor;
	private List<Tab> mTabs = new ArrayList<Tab>();
	/**
	 * Both are written only in onTabChanged; until a tab is selected they stay 0.
	 */
	private int mSelectedPos;
	private int mSelectedTabId;
	protected PopupMenu mQuickActionMenu;
	protected ImageView mLastQuickActionIcon;

	protected boolean mAnimatingHeader = false;
	
	
	
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState); 

		// Inflated without a parent, so layout params of the root element are not applied against
		// the container.
		View v = inflater.inflate(getFragmentResId(), null);
		mTextColorPrimary = MtgBaseActivity.getPrimaryColor(getContext());
		
		TypedValue typedValue = new TypedValue();
	    getActivity().getTheme().resolveAttribute(android.R.attr.colorBackground, typedValue, true);
	    // Assumes the theme's colorBackground refers to a color resource; a literal color would
	    // leave resourceId at 0.
	    mBgColor = getResources().getColor(typedValue.resourceId);
	    
		return v;
	}

	
	
	public final View findViewById(int id) {
		View view = null;
		
		try {
			// Returns null instead of throwing when the fragment has no view yet or no longer has
			// one.
			view = getView().findViewById(id);
		} catch (Exception e) {
		}
		
		return view;
	}
	
	
	protected SortMode getDeckSortMode() {
		return SortMode.NAME_ASC;
	}

	

	protected abstract int getFragmentResId();
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Tabs from an earlier view are discarded here, so a subclass must add its tabs after
		// calling super.onViewCreated or they are lost.
		mTabs.clear();
		
		GoogleAnalyticsTracker.getInstance().trackPageView(getClass().getSimpleName());
	}
	
	protected boolean usingSelectorOnActionBar() {
		return false;
	}
	
	protected void setMenuSelectorText(String s) {
		if (usingSelectorOnActionBar()) {
			getMtgActivity().setMenuSelectorText(s);
		}
	}
	
	protected Dialog createMenuSelector() {

		final SelectorMenu menuAdapter = new SelectorMenu(getActivity());
		// The subclass fills the adapter, including its title, before the title is read on the
		// next lines.
		onMenuSelectorCreated(menuAdapter);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(menuAdapter.getTitle());
		builder.setAdapter(menuAdapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// which is the adapter index, so the item passed on is the one the user tapped.
				onMenuSelectorSelected((SelectorItem) menuAdapter.getItem(which));
			}
		});
		builder.setInverseBackgroundForced(true);

		return builder.create();
	}

	
	/**
	 * Default hooks do nothing; a fragment overrides only the ones it uses.
	 */
	protected void onMenuSelectorCreated(SelectorMenu menu) {}
	protected void onMenuSelectorSelected(SelectorItem item) {}
	protected void onCreateQuickActionMenu(PopupMenu popupMenu, int position) {}
	protected void onQuickActionSelected(MenuItem item, int position) {}
	
	
	
	@Override
	public void onQuickActionClicked(View v, final int totalPosition) {
		View icon = v.findViewById(R.id.quick_action_selector);
		if (icon instanceof ImageView) {
			// Kept so onQuickActionDismissed can restore this icon's image when the popup closes.
			mLastQuickActionIcon = (ImageView) icon;
		} else {
			mLastQuickActionIcon = null;
		}
		
		mQuickActionMenu = new PopupMenu(v.getContext(), icon);
		mQuickActionMenu.setOnDismissListener(this);
		mQuickActionMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				mQuickActionMenu.dismiss();
				// totalPosition is captured from the click, so the handler gets the row that
				// opened this popup.
				onQuickActionSelected(item, totalPosition);
				return true;
			}
		});

		// The subclass adds the menu items before the popup is shown.
		onCreateQuickActionMenu(mQuickActionMenu, totalPosition);

		mQuickActionMenu.show();
	}

	@Override
	public void onDismiss(PopupMenu menu) {
		onQuickActionDismissed();
	}
	
	protected void onQuickActionDismissed() {
		if (mLastQuickActionIcon != null) {
			mLastQuickActionIcon.setImageResource(R.drawable.ic_menu_quickaction);
		}
	}
	
	protected void addTab(Tab tab) {
		mTabs.add(tab);
	}
	
	protected void addTab(int id, int strId) {
		mTabs.add(new Tab(this, id, strId));
	}
	
	protected void openTabByPosition(int pos) {
		// Simulates a tap on the tab at that index; an index outside the list throws.
		mTabs.get(pos).onClick(null);
	}

	protected void openTabById(int id) {
		// Only the first tab with a matching id is opened; an unknown id does nothing.
		for (int i = 0; i < mTabs.size(); i++) {
			if (mTabs.get(i).getId() == id) {
				mTabs.get(i).onClick(null);
				break;
			}
		}
	}
	
	@Override
	public void onTabChanged(int tabId) {
		for (int i = 0; i < mTabs.size(); i++) {
			if (mTabs.get(i).getId() != tabId) {
				mTabs.get(i).onUnselected();
			} else {
				mTabs.get(i).onSelected();
				mSelectedPos = i;
			}
		}
		
		mSelectedTabId = tabId;
	}
	
	protected Tab getSelectedTab() {
		// Throws when no tabs are registered, because mSelectedPos defaults to 0.
		return mTabs.get(mSelectedPos);
	}
	
	protected int getSelectedTabPosition() {
		return mSelectedPos;
	}
	
	protected int getSelectedTabId() {
		return mSelectedTabId;
	}
	
	public void enableTabs(boolean enabled) {
		for (int i = 0; i < mTabs.size(); i++) {
			mTabs.get(i).setEnabled(enabled);
		}
	}

	public boolean isProVersion() {
		return ((MtgBaseBaseActivity)getActivity()).isProVersion();
	}
	
	public boolean areCardListsUnlocked() {
		// A pro install unlocks every feature without a purchase; otherwise the matching in-app
		// item decides.
		return isProVersion() || isItemPurchased(InAppPurchase.UnlimitedCardLists);
	}

	public boolean areDecksUnlocked() {
		return isProVersion() || isItemPurchased(InAppPurchase.UnlimitedDecks);
	}

	
	public boolean isPlaytestUnlocked() {
		return isProVersion() || isItemPurchased(InAppPurchase.Playtest);
	}
	
	
	public boolean isAdvancedSearchUnlocked() {
		return true;
	}
	
	
	private boolean isItemPurchased(InAppPurchase item) {
		return getMtgActivity().isItemPurchased(item.getIabCode());
	}
	

	@Override
	public int getBgSelectedColor() {
		return mBgColor;
	}

	@Override
	public int getTextSelectedColor() {
		return mTextColorPrimary;
	}
	
	@Override
	public int getBgUnselectedColor() {
		return getResources().getColor(R.color.header_brown);
	}

	
	@Override
	public int getTextUnselectedColor() {
		return Color.WHITE;
	}
	
	
	
	public void openInBrowser(String path) {
		((MtgBaseBaseActivity) getActivity()).openInBrowser(path);
	}
	
	public final void runOnUiThread(Runnable r) {
		// The runnable is silently dropped when the fragment is detached or has no activity.
		if (!isDetached() && getActivity() != null) {
			getActivity().runOnUiThread(r);
		}
	}
	
	
	public final void openSingleCardActivity(String cardName) {
		((MtgBaseBaseActivity) getActivity()).openSingleCardActivity(cardName);
	}
	

	public final void openSingleCardActivity(long id) {
		((MtgBaseBaseActivity) getActivity()).openSingleCardActivity(id);
	}

	@Override
	public final Context getContext() {
		// falls back to the view's or the application context when no activity is attached
		return (getActivity() != null) ? getActivity() : (getView() != null) ? getView().getContext() : Application.sContext;
	}

	public final ContentResolver getContentResolver() {
		
		Activity a = getActivity();
		// Callers get null while the fragment is detached or has no activity.
		return (!isDetached() && a != null) ? a.getContentResolver() : null;
	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		return false;
	}

	public void openCardActivity(CardList list, int position) {
		((MtgBaseBaseActivity) getActivity()).openCardActivity(list, position);
	}

	public void openCardActivity(String action) {
		((MtgBaseBaseActivity) getActivity()).openCardActivity(action);
	}

	public void onEventArrived(String event, Bundle args) {}

	public MtgBaseBaseActivity getMtgActivity() {
		return (MtgBaseBaseActivity) getActivity();
	}
	
	
	public String getTitle() {
		return getString(R.string.app_name);
	}
	
	
	public void setAnimatingHeader(boolean animatingHeader) {
		mAnimatingHeader = animatingHeader;
		mAnimationTimestamp = System.currentTimeMillis();
	}
	
		
	public ActionBar getSupportActionBar() {
		return getMtgActivity().getSupportActionBar();
	}
	
	
	public boolean isAnimatingHeader() {
		return mAnimatingHeader;
	}

	/**
	 * Example: after setAnimatingHeader(false) at time 1000 ms, a check at 1200 returns false (200
	 * is not above 300) and one at 1301 returns true. The timestamp starts at 0, so the first
	 * check passes unless an animation is running.
	 */
	public boolean canAnimateHeader() {
		return !mAnimatingHeader && ((System.currentTimeMillis() - mAnimationTimestamp) > TIME_BETWEEN_HEADER_ANIMATIONS);
	}
}
