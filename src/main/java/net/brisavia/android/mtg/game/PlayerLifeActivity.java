package net.brisavia.android.mtg.game;

import android.content.res.Configuration;
import android.view.KeyEvent;

import net.brisavia.android.mtg.utils.MtgBaseActivity;

public class PlayerLifeActivity extends
		MtgBaseActivity<LifeCounterFragment> {

	@Override
	protected LifeCounterFragment createMainFragment() {
		return new LifeCounterFragment();
	}

	@Override
	protected boolean useSingleFragmentOnTablets() {
		return true;
	}

	/**
	 * Try to pass the call first to the main fragment, if not processed,
	 * process it here.
	 * 
	 * @param event
	 *            the current key event.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Key events go to the fragment first. Only events it leaves unhandled reach the activity.
		if (getMainFragment().dispatchKeyEvent(event)) {
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		// Runs the pause and resume hooks around the configuration change, so whatever they save
		// and reload brackets it. The method is final to keep that order.
		onPause();
		super.onConfigurationChanged(newConfig);
		onResume();
	}

	@Override
	protected boolean isTopLevelActivity() {
		return true;
	}
}
