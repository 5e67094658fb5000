/*
 * Lists the files under an "mtgtracker" folder on external storage, lets the user choose whether a
 * picked file is imported as a deck or a card list, and hands that file to the matching screen.
 * The target activity class comes first from the launching intent and can be changed through the
 * action-bar selector, which then refreshes its label. Tapping a directory swaps in a new adapter
 * for that directory. Tapping a file starts the target activity with the file as its data URI and
 * the card list id from the fragment arguments, then finishes the host activity.
 */
package net.brisavia.filebrowser;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;

import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.cardlists.CardListsListActivity;
import net.brisavia.android.mtg.deck.SingleDeckActivity;
import net.brisavia.android.mtg.utils.MtgBaseFragment;
import net.brisavia.android.mtg.utils.SelectorItem;
import net.brisavia.android.mtg.utils.SelectorMenu;

public class FileBrowserFragment extends MtgBaseFragment implements
		AdapterView.OnItemClickListener {

	/**
	 * Item ids for the selector entries; onMenuSelectorSelected maps them back to target activity
	 * classes.
	 */
	private final static int IMPORT_DECK = 0;
	private final static int IMPORT_CARDLIST = 1;
	/**
	 * Intent extra key holding a fully qualified activity class name, which onViewCreated resolves
	 * with Class.forName.
	 */
	public static final String CALLBACK_ACTIVITY_CLASS = "fileBrowser.callbackActivityClass";
	private FileSystemAdapter mAdapter;
	private Class<?> mCallBackActivityClass;
	private ListView mList;

	/**
	 * The launching intent's extras become the fragment arguments, which getListId reads later.
	 */
	public static FileBrowserFragment newInstance(Intent intent) {
		FileBrowserFragment retVal = new FileBrowserFragment();
		Bundle args = intent.getExtras();
		retVal.setArguments(args);
		return retVal;
	}

	@Override
	protected int getFragmentResId() {
		return R.layout.file_browser_fragment;
	}

	@Override
	protected boolean usingSelectorOnActionBar() {
		return true;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setHasOptionsMenu(true);

		// The callback class is named in the launching intent. An unknown or missing class name
		// falls back to the deck screen.
		try {
			mCallBackActivityClass = Class.forName(getActivity().getIntent()
					.getStringExtra(CALLBACK_ACTIVITY_CLASS));
		} catch (ClassNotFoundException | NullPointerException e) {
			mCallBackActivityClass = SingleDeckActivity.class;
		}
		// The result of mkdir is ignored. If the folder cannot be listed, the adapter shows an
		// error toast and the list stays empty.
		File root = Environment.getExternalStorageDirectory();
		File dir = new File(root, "mtgtracker");
		dir.mkdir();
		mAdapter = new FileSystemAdapter(getContext(), dir);
		mList = (ListView) findViewById(R.id.list);
		mList.setOnItemClickListener(this);
		mList.setAdapter(mAdapter);
		updateSelectorText();
	}

	/**
	 * Any target other than the two known classes gets the generic "import into list" label. This
	 * needs mCallBackActivityClass, which onViewCreated sets, so it must run after that.
	 */
	public void updateSelectorText() {
		if (mCallBackActivityClass.equals(SingleDeckActivity.class)) {
			setMenuSelectorText(getString(R.string.menu_import_deck));
		} else if (mCallBackActivityClass
				.equals(CardListsListActivity.class)) {
			setMenuSelectorText(getString(R.string.import_cardlist));
		} else {
			setMenuSelectorText(getString(R.string.menu_import_into_list));
		}
	}

	@Override
	protected final void onMenuSelectorCreated(SelectorMenu selectorMenu) {
		selectorMenu.add(IMPORT_DECK, getString(R.string.import_deck));
		selectorMenu.add(IMPORT_CARDLIST, getString(R.string.import_cardlist));
	}

	@Override
	protected final void onMenuSelectorSelected(SelectorItem selectorItem) {
		// An unknown id leaves the target unchanged, but the label is still refreshed.
		switch (selectorItem.getItemId()) {
		case IMPORT_DECK:
			mCallBackActivityClass = SingleDeckActivity.class;
			break;
		case IMPORT_CARDLIST:
			mCallBackActivityClass = CardListsListActivity.class;
			break;
		}
		updateSelectorText();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		File item = mAdapter.getItem(position);
		// In a non-root adapter, position 0 is the parent folder, so tapping it moves up one level
		// through this branch.
		if (item.isDirectory()) {
			mAdapter = new FileSystemAdapter(getContext(), item);
			mList.setAdapter(mAdapter);
		} else {
			Intent intent = new Intent(getContext(), mCallBackActivityClass);
			// REORDER_TO_FRONT brings an existing instance of the target forward instead of
			// stacking a new one, and finishing the browser removes it from the back stack.
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra("extra.cardList.id.long", getListId());
			intent.setData(Uri.fromFile(item));
			startActivity(intent);
			getActivity().finish();
		}

	}

	/**
	 * Returns the id stored under "extra.cardList.id.long", or -1 when there are no arguments or
	 * the key is absent. For example, a launch without extras gives -1.
	 */
	private Long getListId() {
		Bundle args = getArguments();
		Long retVal = -1l;
		if (args == null) {
			return retVal;
		} else if (args
				.containsKey("extra.cardList.id.long")) {
			retVal = args.getLong("extra.cardList.id.long");
		}
		return retVal;
	}
}
