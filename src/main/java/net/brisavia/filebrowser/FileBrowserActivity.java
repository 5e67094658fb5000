/*
 * Hosts the file browser as a single-fragment screen on phones and tablets. Its main fragment is
 * built from the launching intent. It has no details pane and is not a top-level screen.
 */
package net.brisavia.filebrowser;

import net.brisavia.android.mtg.utils.MtgBaseActivity;
import net.brisavia.android.mtg.utils.MtgBaseFragment;

public class FileBrowserActivity extends MtgBaseActivity<FileBrowserFragment> {

	@Override
	protected FileBrowserFragment createMainFragment() {
		return FileBrowserFragment.newInstance(getIntent());
	}

	@Override
	protected MtgBaseFragment createDetailsFragment() {
		return null;
	}

	@Override
	protected boolean useSingleFragmentOnTablets() {
		return true;
	}

	@Override
	protected boolean isTopLevelActivity() {
		return false;
	}
}
