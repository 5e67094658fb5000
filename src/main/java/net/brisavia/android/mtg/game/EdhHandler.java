/*
 * Tracks commander damage dealt to one player (the avatar) by each player in the list, shown as
 * rows of a list inside a two-tab panel. The constructor binds the adapter to the tracker list
 * and, if the generals list view exists, wires both tab labels and list clicks back to this
 * object. Callers must call setupPlayers before the other methods, which loop over the trackers
 * for new-game reset, preference save and restore, renaming and the lethal-damage check. The
 * adapter reads the tracker list itself, so changes show up only after notifyDataSetChanged.
 */
package net.brisavia.android.mtg.game;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.utils.MtgBaseActivity;

public class EdhHandler implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	/**
	 * SimpleAdapter needs a list of maps, so each GeneralTracker serves as a row map whose "name"
	 * and "damage" entries fill the row's two text views.
	 */
	private SimpleAdapter mGeneralsAdapter;
	private List<GeneralTracker> mTrackers = new ArrayList<>();
	private View mTabGenerals;
	private View mTabHistory;
	private TextView mTextTabGenerals;
	private TextView mTextTabHistory;
	private int mColorPrimary;
	private int mColorBackGround;
	private int mColorForeGround;
	
	public EdhHandler(View root) {
		mGeneralsAdapter = new SimpleAdapter(root.getContext(),
				mTrackers,
				R.layout.single_general_line,
				new String[]{"name", "damage"},
				new int[]{R.id.edh_player_name, R.id.edh_general_damage}
		);
		// A null result means the layout has no damage tab, so colors, listeners and the list
		// binding are skipped and the tab fields stay null.
		mTabGenerals = root.findViewById(R.id.general_damage_list);
		mTabHistory = root.findViewById(R.id.poison_and_history_layout);
		if (mTabGenerals!=null) {
			mTextTabGenerals = (TextView) root.findViewById(R.id.edh_tab_generals);
			mTextTabHistory = (TextView) root.findViewById(R.id.edh_tab_history);
			Context context = root.getContext();
			TypedValue tv = new TypedValue();
			mColorPrimary = MtgBaseActivity.getPrimaryColor(context);
			context.getTheme().resolveAttribute(android.R.attr.colorBackground, tv, true);
			mColorBackGround = context.getResources().getColor(tv.resourceId);
			context.getTheme().resolveAttribute(android.R.attr.colorForeground, tv, true);
			mColorForeGround = context.getResources().getColor(tv.resourceId);
			
			mTextTabGenerals.setOnClickListener(this);
			mTextTabHistory.setOnClickListener(this);
			// The generals tab starts selected, with the history panel gone.
			showHide(mTabGenerals, mTabHistory);
			colorTabs(mTextTabGenerals, mTextTabHistory);
			ListView list = (ListView) root.findViewById(R.id.general_damage_list);
			list.setAdapter(mGeneralsAdapter);
			list.setOnItemClickListener(this);
		}
	}

	/**
	 * Builds one tracker per player, each paired with the avatar, in list order; this order is
	 * what onPlayerNameChanged later relies on.
	 */
	public void setupPlayers(List<Player> _players, Player _avatar) {
		mTrackers.clear();
		for (int i=0;i<_players.size();i++) {
			GeneralTracker gt = new GeneralTracker(_avatar, _players.get(i));
			mTrackers.add(gt);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> _parent, View _v, int _position,
			long _id) {
		// The row position indexes mTrackers directly because the adapter shows them in the same
		// order.
		mTrackers.get(_position).onClick(_parent.getContext());
	}

	@Override
	public void onClick(View _v) {
		if (_v.getId()==R.id.edh_tab_generals) {
			showHide(mTabGenerals, mTabHistory);
			colorTabs(mTextTabGenerals, mTextTabHistory);
		}
		else if (_v.getId()==R.id.edh_tab_history) {
			showHide(mTabHistory, mTabGenerals);
			colorTabs(mTextTabHistory, mTextTabGenerals);
		}
}

	/**
	 * The selected tab gets the theme background with primary-colored text; the other is inverted,
	 * foreground behind background-colored text.
	 */
	private void colorTabs(TextView first, TextView after) {
		first.setBackgroundColor(mColorBackGround);
		first.setTextColor(mColorPrimary);
		after.setBackgroundColor(mColorForeGround);
		after.setTextColor(mColorBackGround);
	}
	
	private void showHide(View show, View hide) {
		show.setVisibility(View.VISIBLE);
		hide.setVisibility(View.GONE);
	}

	public void notifyDataSetChanged() {
		mGeneralsAdapter.notifyDataSetChanged();
	}

	public void startNewGame() {
		for (int i=0;i<mTrackers.size();i++) {
			mTrackers.get(i).startNewGame();
		}
		mGeneralsAdapter.notifyDataSetChanged();
	}

	public void restoreStatus(SharedPreferences _prefs) {
		for (int i=0;i<mTrackers.size();i++) {
			mTrackers.get(i).restoreStatus(_prefs);
		}
	}
	
	public void saveStatus(SharedPreferences.Editor _editor) {
		for (int i=0;i<mTrackers.size();i++) {
			mTrackers.get(i).saveStatus(_editor);
		}
	}

	/**
	 * Pairs tracker i with _players.get(i), so the list must keep the setupPlayers order and be at
	 * least as long.
	 */
	public void onPlayerNameChanged(List<Player> _players) {
		for (int i=0;i<mTrackers.size();i++) {
			mTrackers.get(i).onPlayerNameChanged(_players.get(i));
		}
		mGeneralsAdapter.notifyDataSetChanged();
	}

	/**
	 * Stops at the first tracker reporting lethal damage; with no trackers the result is false.
	 */
	public boolean checkForLethalDamage() {
		boolean lethal = false;
		for (GeneralTracker tracker : mTrackers) {
			if (tracker.checkForLethalDamage()) {
				lethal = true;
				break;
			}
		}
		return lethal;
	}
	
}
