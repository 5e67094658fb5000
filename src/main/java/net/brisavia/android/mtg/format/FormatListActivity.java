/*
 * Hosts the format list and, when the layout has a detail pane, shows a format's details beside
 * it. A format id can arrive in the intent at launch or through onNewIntent. Each resume reads it
 * to rebuild the detail fragment and highlight the format in the list.
 */
package net.brisavia.android.mtg.format;

import android.content.Intent;
import android.os.Bundle;

import net.brisavia.android.mtg.utils.MtgBaseActivity;

public class FormatListActivity extends MtgBaseActivity<FormatListFragment> {

    @Override
    protected FormatListFragment createMainFragment() {
        return FormatListFragment.newInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
        parseIntentParameters(getIntent());
    }

    private void parseIntentParameters(Intent intent) {
        // -1 marks a missing format extra, and then nothing changes.
        final int format = intent.getIntExtra(FormatDetailsFragment.ARGUMENT_FORMAT_INT, -1);
        if(format != -1) {
            if(hasDetailFragment()) {
                // Passes all intent extras on, so a selected card name extra reaches the details
                // fragment as well.
                setDetailsFragment(FormatDetailsFragment.newInstance(intent.getExtras()));
                setSelectedFormat(format);
            }
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Kept, so the next onResume parses this intent and not the launch one.
        setIntent(intent);
        parseIntentParameters(intent);
    }

    @Override
    public void openFormatDetails(final int format) {
        if(hasDetailFragment()) {
            Bundle b = new Bundle();
            b.putInt(FormatDetailsFragment.ARGUMENT_FORMAT_INT, format);
            // Stored in the intent too, so onResume shows this format again.
            getIntent().putExtra(FormatDetailsFragment.ARGUMENT_FORMAT_INT, format);
            setDetailsFragment(FormatDetailsFragment.newInstance(b));
            setSelectedFormat(format);
        } else {
            // Without a detail pane, the base activity handles opening the format.
            super.openFormatDetails(format);
        }
    }

    private void setSelectedFormat(int format) {
        getMainFragment().setSelectedFormat(format);
    }

    @Override
    protected boolean isTopLevelActivity() {
        return true;
    }
}
