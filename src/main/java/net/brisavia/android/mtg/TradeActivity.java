package net.brisavia.android.mtg;

import net.brisavia.android.mtg.search.card.CardFragment;
import net.brisavia.android.mtg.search.shared.CardList;
import net.brisavia.android.mtg.trade.TradeFragment;
import net.brisavia.android.mtg.utils.MtgBaseActivity;
import net.brisavia.android.mtg.utils.MtgBaseFragment;

public class TradeActivity extends MtgBaseActivity<TradeFragment> {
	
	@Override
	protected TradeFragment createMainFragment() {
		return new TradeFragment();
	}

	@Override
	public void openCardActivity(CardList cl, final int pos){
		super.openCardActivity(cl, pos);
		
		// If there is a detail fragment after click set the clicked view as 
		// selected.
		if(hasDetailFragment()){
			// Only in two-pane mode does the list stay visible next to the card, so only then is
			// the clicked row highlighted.
			setCardSelected(cl.getCardName(pos));
		}
	}
	
	private void setCardSelected(String cardName){
		getMainFragment().setItemSelected(cardName);
	}

	@Override
	protected boolean hasInfoForDetailFragment() {
		// Open detail fragment if we have information about the card that should be shown.
		return getIntent().getStringExtra("card_name") != null;
	}

	@Override
	protected MtgBaseFragment createDetailsFragment() {
		MtgBaseFragment fragm;
		String cardName = getIntent().getStringExtra("card_name");
		// Without a "card_name" extra, fall back to the base detail fragment.
		if(cardName == null){
			fragm = super.createDetailsFragment();
		} else {
			fragm = CardFragment.newInstance(cardName, null);
			// Highlight the card shown in the detail pane so the list and the pane agree.
			setCardSelected(cardName);
		}
		return fragm;
	}

    @Override
    protected boolean isTopLevelActivity(){
        return true;
    }
}
