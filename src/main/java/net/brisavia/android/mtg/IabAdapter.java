/*
 * List adapter that shows one row per InAppPurchase constant, in enum order. Each row shows a lock
 * or unlock icon, the item's label and, while the item is unpurchased, its price. The purchase
 * state and price are looked up through InAppBIllingHelper each time a row is bound, so calling
 * notifyDataSetChanged picks up new purchases.
 */
package net.brisavia.android.mtg;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import net.brisavia.android.mtg.utils.InAppBIllingHelper;
import net.brisavia.android.mtg.utils.InAppPurchase;

public class IabAdapter extends BaseAdapter {


    private LayoutInflater mInflater;
    
    public IabAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // Adding an InAppPurchase constant adds a row without changing this adapter.
        return InAppPurchase.values().length;
    }

    @Override
    public InAppPurchase getItem(int position) {
        // The position indexes straight into values(), so rows follow the enum's declaration
        // order.
        return InAppPurchase.values()[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Views are reused without a holder, so every bind repeats the findViewById lookups below.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_iab, null);
        }

        String iabCode = getItem(position).getIabCode();
        ImageView statusIcon = (ImageView) convertView.findViewById(R.id.iabStatus);
        // This is queried per bind rather than cached, so a reused row always shows the current
        // purchase state.
        boolean isPurchased  = InAppBIllingHelper.isItemPurchased(iabCode, convertView.getContext());
        
        statusIcon.setImageResource(isPurchased ? R.drawable.unlock_green : R.drawable.lock_yellow);
                
        TextView txtView = (TextView) convertView.findViewById(R.id.iabText);
        txtView.setText(getItem(position).getStringResId());
            
        TextView priceText = (TextView) convertView.findViewById(R.id.iabPrice);
        
        if (isPurchased) {
            // INVISIBLE rather than GONE keeps the price's space, so purchased and unpurchased
            // rows keep the same layout.
            priceText.setVisibility(View.INVISIBLE);
        }
        else {
            priceText.setVisibility(View.VISIBLE);

            priceText.setText(InAppBIllingHelper.getItemPrice(getItem(position).getIabCode(),
                    convertView.getContext()));
        }
        
        return convertView;
    }
}
