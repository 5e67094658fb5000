/*
 * Builds a tab whose content layout is inflated lazily on first selection and added to a given
 * root view, then reused on later selections. On every selection the subclass's onViewSelected
 * receives that view before the base Tab's onSelected runs. The inherited fields mLayoutView and
 * mTextView carry the content view and supply the context.
 */
package net.brisavia.android.mtg.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Implementation of Tab, where custom layout is inflated when tab is selected.
 */
public abstract class DynamicTab extends Tab {

	private int mLayoutResId;
	private ViewGroup mRootTabView;
	
	public DynamicTab(TabManager tabManager, int textViewId, int layoutResId, ViewGroup rootTabView) {
		super(tabManager, textViewId, 0);
		mRootTabView = rootTabView;
		mLayoutResId = layoutResId;
	}
	
	@Override
	public void onSelected() {
		// Inflates only once; every later selection passes the same view to onViewSelected.
		if (mLayoutView == null) {
			mLayoutView = LayoutInflater.from(getContext()).inflate(mLayoutResId, null);
			mRootTabView.addView(mLayoutView);
		}
		onViewSelected(mLayoutView);		
		super.onSelected();
	}
	
	protected Context getContext() {
		// Resources are resolved through the context of the tab's text view.
		return mTextView.getContext();
	}
	
	protected String getString(int resId) {
		return getContext().getString(resId);
	}
	
	protected View findViewById(int resId) {
		// Returns null before the tab's first selection, since nothing is inflated until then.
		return mLayoutView == null ? null : mLayoutView.findViewById(resId);
	}
	
	protected abstract void onViewSelected(View view);
	
}
