/*
 * Forwards one named event and its parameters to each fragment currently added to the given
 * manager by calling onEventArrived on it. Nothing happens unless the manager is the
 * FragmentManagerImpl implementation and its added list is non-null.
 */
package android.support.v4.app;

import android.os.Bundle;

import java.util.ArrayList;

import net.brisavia.android.mtg.utils.MtgBaseFragment;

public final class FragmentUtils {

    private FragmentUtils() {}

    public static synchronized void propagateEventToAllFragments(
            FragmentManager fragmentManager, String event, Bundle params) {
        
        if (fragmentManager instanceof FragmentManagerImpl) {
            FragmentManagerImpl managerImpl = (FragmentManagerImpl) fragmentManager;

            // The list is read in place, not copied. Every entry must be an MtgBaseFragment, or
            // the cast throws ClassCastException.
            ArrayList<Fragment> fragments = managerImpl.mAdded;
    
            if (fragments != null) {
                int size = fragments.size();
                
                for (int i = 0; i < size; ++i) {
                    ((MtgBaseFragment) fragments.get(i)).onEventArrived(event, params);
                }
            }
        }
    }
}
