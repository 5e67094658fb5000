/*
 * Shows one card's name above a list that combines the formats the card may be played in with the
 * sets it was printed in, and passes taps on that list to the hosting activity.
 * FormatsAndSetsAdapter builds the list and maps its rows. The fragment only supplies the card id,
 * the name and the set list, which newInstance places in the arguments bundle before the fragment
 * is attached.
 */
package net.brisavia.android.mtg.search.card;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.List;

import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.search.CardUtils;
import net.brisavia.android.mtg.utils.MtgBaseBaseActivity;
import net.brisavia.android.mtg.utils.MtgBaseFragment;

public class CardSetFormatFragment extends MtgBaseFragment implements AdapterView.OnItemClickListener {

    @Override
    protected int getFragmentResId() {
        return R.layout.card_sets;
    }

    /**
     * The set list may be null; onViewCreated then loads it from CardUtils by card id.
     */
    public static CardSetFormatFragment newInstance(String name, String cardId, Serializable setInfo) {
        final CardSetFormatFragment f = new CardSetFormatFragment();

        Bundle arguments = new Bundle();
        arguments.putString("extra.card.name.string", name);
        arguments.putString("extra.card.id.string", cardId);
        arguments.putSerializable("extra.set.array", setInfo);
        f.setArguments(arguments);

        return f;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final ListView lv  = (ListView)findViewById(R.id.sets_list);
        
        String cardId   = getArguments().getString("extra.card.id.string");
        String cardName = getArguments().getString("extra.card.name.string");
        
        // Falls back to a lookup by card id when newInstance got no set list, so callers may leave
        // it out.
        Serializable setInfo = getArguments().getSerializable("extra.set.array");
        if(setInfo==null) {
            setInfo = CardUtils.getCardSets(getContext(), cardId);
        }

        // The adapter inserts two header rows, so list positions differ from indexes into the set
        // list.
        lv.setAdapter(new FormatsAndSetsAdapter(this, (List<SetInfo>)setInfo, cardId, cardName));
        lv.setOnItemClickListener(this);

        ((TextView) findViewById(R.id.card_name)).setText(cardName);
    }
    
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Object item = adapterView.getAdapter().getItem(position);

        if (item == null) {
            // Header was clicked do nothing
        } else if (item instanceof SetInfo) {
            FormatsAndSetsAdapter a = (FormatsAndSetsAdapter) adapterView.getAdapter();
            // Set rows come after the format header, the format rows and the set header;
            // convertToSetsIndex subtracts those so the activity receives an index into the set
            // list.
            getMtgActivity().onSetSelected(a.convertToSetsIndex(position));
        } else if (item instanceof FormatInfo) {
            // Format rows open details by the format id stored in the FormatInfo, which comes from
            // the row's place in the format array, not from its list position.
            FormatInfo info = (FormatInfo) item;
            ((MtgBaseBaseActivity)getActivity()).openFormatDetails(info.getFormatId());
        }
    }
}
