/*
 * Groups the activity, inflater, display metrics and set list a sets adapter works with, as
 * package-visible fields with no logic.
 */
package net.brisavia.android.mtg.format;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;

import java.util.List;

import net.brisavia.android.mtg.search.card.SetInfo;

/**
 * State of a SimpleSetsAdapter.
 */
class SimpleSetsAdapterData {
	Activity mActivity;
	LayoutInflater mInflater;
	DisplayMetrics mMetrics;
	List<SetInfo> mSetsArray;
}
