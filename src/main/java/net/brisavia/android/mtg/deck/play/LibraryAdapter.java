/*
 * Feeds the play simulator's library list: it copies the library rows from PlaySimulatorDao and
 * draws each as a face-down or revealed card row. A row is revealed when setShowCards shows the
 * whole library or when toggleRevealCard has put its id into the reveal set, and both changes
 * redraw the list. setFilter rebuilds the shown rows from the DAO, so list positions stop matching
 * DAO positions, and getRealPosition maps them back by _id. CardViewHandler fills each row and
 * passes quick-action taps to the owning LibraryFragment.
 */
package net.brisavia.android.mtg.deck.play;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.dao.PlaySimulatorDao;
import net.brisavia.android.mtg.search.CardUtils;
import net.brisavia.android.mtg.utils.MtgCustomAdapter;

public class LibraryAdapter extends BaseAdapter implements MtgCustomAdapter {

    /**
     * Ids of cards revealed one at a time. Because the set is static, every adapter instance
     * shares it and it outlives a recreated adapter; setShowCards empties it.
     */
    private static HashSet<Long> sCardsToReveal = new HashSet<>();

    private LibraryFragment mParent;
    /**
     * Rows currently shown, keyed by names such as _id, cardName, cardType and cardCost; setFilter
     * replaces this list.
     */
    private ArrayList<HashMap<String, String>> mLibrary;
    private LayoutInflater mLayoutInflater;
    private boolean mShowCards;

    /**
     * last selected columns
     */
    private String mSelectedColumn;
    /**
     * When this is non-null, revealed rows whose mSelectedColumn value equals it get a highlight
     * in populate.
     */
    private String mSelectedValue;

    public LibraryAdapter(LibraryFragment fragment, Context context) {
        mParent = fragment;
        mLayoutInflater = LayoutInflater.from(context);
        mShowCards = false;

        List<HashMap<String, String>> library = PlaySimulatorDao.getLibrary();
        mLibrary = new ArrayList<>();
        mLibrary.addAll(library);
    }

    @Override
    public int getCount() {
        return mLibrary.size();
    }

    @Override
    public HashMap<String, String> getItem(int position) {
        return mLibrary.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Parses the row's _id string, so a non-numeric id throws NumberFormatException; the
        // reveal set uses this same id.
        return Long.parseLong(getItem(position).get("_id"));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CardViewHandler handler;

        // Views are recycled: a new view stores its CardViewHandler as its tag, a reused view
        // hands it back, and populate rewrites every field.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.card_list_item, null);
            handler = new CardViewHandler(convertView);
            convertView.setTag(handler);
        } else {
            handler = (CardViewHandler) convertView.getTag();
        }

        handler.populate(getItem(position), position);

        return convertView;
    }

    @Override
    public void setSelectedColumnAndValue(String column, String value) {
        mSelectedColumn = column;
        mSelectedValue = value;
    }

    public boolean getShowCards() {
        return mShowCards;
    }

    public void setShowCards(boolean show) {
        mShowCards = show;

        // Switching between all shown and all hidden also forgets cards revealed one by one.
        sCardsToReveal.clear();
        notifyDataSetChanged();
    }

    /**
     * A second toggle on the same card removes its id again, hiding it.
     */
    public void toggleRevealCard(int position) {
        long id = getItemId(position);
        if (sCardsToReveal.contains(id)) {
            sCardsToReveal.remove(id);
        } else {
            sCardsToReveal.add(id);
        }
        notifyDataSetChanged();
    }

    @SuppressLint("DefaultLocale")
    public synchronized void setFilter(String filterText) {
        // Matching is a case-insensitive substring test on cardName, so an empty filter keeps
        // every card; rebuilding from the DAO each time lets the filter widen as well as narrow.
        filterText = filterText.toLowerCase();
        List<HashMap<String, String>> data = PlaySimulatorDao.getLibrary();
        mLibrary = new ArrayList<>();

        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).get("cardName").toLowerCase().contains(filterText)) {
                mLibrary.add(data.get(i));
            }
        }

        notifyDataSetChanged();
    }

    /**
     * This function is needed because there is a small gap between what the user
     * see (in listview) and the data that we are actually using. As soon as we
     * do a filter operation, these positions will change.
     *
     * @param position the position on the UI
     */
    public int getRealPosition(int position) {
        // Finds this row's _id in the DAO's unfiltered library and returns that index, or 0 if it
        // is absent. With library A, B, C filtered down to C, position 0 maps to 2.
        String id = getItem(position).get("_id");

        List<HashMap<String, String>> data = PlaySimulatorDao.getLibrary();
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).get("_id").equals(id)) {
                return i;
            }
        }

        return 0;
    }

    public class CardViewHandler implements View.OnTouchListener {
        private View mRoot;
        private TextView mCardName;
        private TextView mCardType;
        private TextView mCardCost;
        private ImageView mQuickAction;
        private int mPosition;

        public CardViewHandler(View root) {
            mRoot = root;
            mCardName = (TextView) root.findViewById(R.id.card_name);
            mCardType = (TextView) root.findViewById(R.id.card_type);
            mCardCost = (TextView) root.findViewById(R.id.card_cost);
            mQuickAction = (ImageView) root.findViewById(R.id.quick_action_selector);

            ((ImageView) root.findViewById(R.id.quick_action_selector))
                    .setImageResource(R.drawable.ic_menu_quickaction);
            root.findViewById(R.id.quick_action_selector).setVisibility(View.VISIBLE);
            root.findViewById(R.id.quick_action_selector).setOnTouchListener(this);
        }

        /**
         * Returning true consumes every touch on the icon. On release the icon turns active, and
         * the row view (the icon's parent) plus the position from the last populate go to the
         * fragment.
         */
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                mQuickAction.setImageResource(R.drawable.ic_menu_quickaction_active);
                View parent = (View) view.getParent();
                mParent.onQuickActionClicked(parent, mPosition);
            }

            return true;
        }

        public void populate(HashMap<String, String> cardInfo, int position) {
            // Reset first, because a recycled view may still show the active icon from an earlier
            // tap.
            mQuickAction.setImageResource(R.drawable.ic_menu_quickaction);

            long id = Long.parseLong(cardInfo.get("_id"));
            if (mShowCards || sCardsToReveal.contains(id)) {
                if ( mSelectedValue != null &&
                        cardInfo.get(mSelectedColumn).equals(mSelectedValue)) {
                    mRoot.setBackgroundColor(Color.argb(50, 100, 100, 0));
                } else {
                    mRoot.setBackgroundColor(Color.TRANSPARENT);
                }

                mCardName.setText(cardInfo.get("cardName"));
                mCardType.setText(cardInfo.get("cardType"));
                mCardCost.setText(CardUtils.processCost(mParent.getActivity(),
                                                        cardInfo.get("cardCost")));
            } else {
                // Type and cost are cleared so a recycled view shows nothing of a previous card.
                mRoot.setBackgroundColor(Color.argb(50, 50, 50, 50));
                mCardName.setText(R.string.tap_to_reveal);
                mCardType.setText("");
                mCardCost.setText("");
            }

            mPosition = position;
        }
    }
}
