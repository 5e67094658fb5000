/*
 * Lists player profiles with a text filter and forwards row clicks and the add menu item to the
 * hosting activity, which must implement ProfileManagerListener. The adapter is first built in
 * onViewCreated and is rebuilt on every resume by onProfileListChanged, which the activity can
 * also call after profiles change. Filter text and selection calls go to whichever adapter is
 * current.
 */
package net.brisavia.android.mtg.profiles;

import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.utils.MtgBaseFragment;

public class ProfilesFragment extends MtgBaseFragment implements TextWatcher, AdapterView.OnItemClickListener {
	
	private ProfilesAdapter mAdapter;
	
	@Override
	protected int getFragmentResId() {
		return R.layout.profiles;
	}

	@Override
	public String getTitle() {
		return getString(R.string.dashboard_profiles);
	}

    @Override
    public void onViewCreated(View theRootView, Bundle savedInstanceState) {
    	super.onViewCreated(theRootView, savedInstanceState);
    	setHasOptionsMenu(true);
		ListView listView = (ListView) findViewById(R.id.profilesList);
        // This adapter is replaced by onProfileListChanged as soon as the fragment resumes.
        mAdapter = new ProfilesAdapter(getContext(), CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
		((EditText) findViewById(R.id.profilesFilter)).addTextChangedListener(this);
	}
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	super.onCreateOptionsMenu(menu, inflater);
    	inflater.inflate(R.menu.profiles, menu);
    }
	
    @Override
    public void onResume() {
    	super.onResume();
    	// Rebuilding on each resume picks up profiles added, renamed or deleted while the fragment
    	// was away.
    	onProfileListChanged();
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the add item is handled and returns true; every other item goes to the superclass.
		if (item.getItemId() == R.id.menu_profiles_add) {
			((ProfileManagerListener) getActivity()).createNewProfile();
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		((ProfileManagerListener) getActivity()).openProfileById(id);
	}
	
	/**
	 * Tints the matching row; an id of -1 also reloads the full, unfiltered list.
	 */
	public void setSelectedProfile(long id) {
		mAdapter.setSelectedId(id);
	}
	
	/**
	 * The new adapter starts unfiltered and with no row tinted; text already in the filter box is
	 * applied again only when it changes. Any exception is caught and ignored.
	 */
	public void onProfileListChanged() {
		try {
			ListView listView = (ListView) findViewById(R.id.profilesList);
			// The replaced adapter's cursor is closed; nothing reads it once the new one is set.
			mAdapter.changeCursor(null);
			mAdapter = new ProfilesAdapter(getContext(), CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
			listView.setAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();
		} catch (Exception e) {}
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Narrows the list to profiles whose name contains the typed text.
		mAdapter.getFilter().filter(s.toString());
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}
}
