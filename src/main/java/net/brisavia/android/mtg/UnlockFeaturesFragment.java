/*
 * Lists the in-app purchases in a ListView and starts the billing flow when the user taps an item
 * that is not yet purchased. The adapter and click listener are set in onViewCreated and again in
 * onResume, so the list is rebuilt on every resume.
 */
package net.brisavia.android.mtg;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import net.brisavia.android.mtg.utils.InAppBIllingHelper;
import net.brisavia.android.mtg.utils.InAppPurchase;
import net.brisavia.android.mtg.utils.MtgBaseFragment;

public class UnlockFeaturesFragment extends MtgBaseFragment implements
	AdapterView.OnItemClickListener{

	public static UnlockFeaturesFragment newInstance(){
		return new UnlockFeaturesFragment();
	}

	@Override
	protected int getFragmentResId() {
		return R.layout.fragment_unlock_features;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ListView lvList = (ListView) findViewById(R.id.iabList);
		lvList.setOnItemClickListener(this);
		lvList.setAdapter(new IabAdapter(getContext()));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The row position indexes InAppPurchase.values() directly, so the adapter rows must
		// follow the enum's declaration order.
		InAppPurchase iab = InAppPurchase.values()[position];
		if(!InAppBIllingHelper.isItemPurchased(iab.getIabCode(), getContext())){
			getMtgActivity().openInAppBillingForItem(iab.getIabCode());
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		ListView lvList = (ListView) findViewById(R.id.iabList);
		lvList.setOnItemClickListener(this);
		lvList.setAdapter(new IabAdapter(getContext()));

	}
}
