/*
 * Flattens two sections into one list: a format header, one row per play format, a set header,
 * then one row per set. getItem, getItemViewType, getConvertedPosition and convertToSetsIndex each
 * repeat the same position arithmetic, so they must agree. With F formats, position 0 is the
 * format header, positions 1 to F are formats, F+1 is the set header and F+2 onward are sets. A
 * wrapped SetsAdapter builds the set rows and FormatInfo.getFormatView builds the format rows,
 * while a validation task started in the constructor triggers a redraw when it completes.
 */
package net.brisavia.android.mtg.search.card;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.search.card.tasks.ValidateCardFormatTask;
import net.brisavia.android.mtg.utils.MtgBaseFragment;

public class FormatsAndSetsAdapter extends BaseAdapter implements ValidateCardFormatTask.FormatValidationListener {


    /**
     * Shared by format rows and header rows; header rows fill only text and leave image null.
     */
    public static class FormatViewHolder {
        public ImageView image;
        public TextView text;
    }

    /**
     * Counts the format header and the set header; every offset between list positions and section
     * indexes has to allow for both.
     */
    private static final int NUM_HEADERS = 2;

    private LayoutInflater     mInflater;
    private List<FormatInfo>   mFormatsArray;
    private MtgBaseFragment    mFragment;
    private SetsAdapter        mSetsAdapter;

    public FormatsAndSetsAdapter(MtgBaseFragment fragment, 
                                 List<SetInfo> setsArray,
                                 String cardId, String cardName) {
        Context context = fragment.getContext();
        mFragment = fragment;
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mFormatsArray = new ArrayList<FormatInfo>();

        String[] formatNames = context.getResources().getStringArray(R.array.available_formats);
        for(int i=0; i<formatNames.length; i++) {
            // The id comes from the string's index in the resource array, so the order of that
            // array must match the cases in convertFormatFromPosition.
            mFormatsArray.add(new FormatInfo(formatNames[i], FormatInfo.convertFormatFromPosition(i)));
        }

        // The task receives this adapter's format list and reports back through
        // onFormatValidationCompleted.
        new ValidateCardFormatTask(context, mFormatsArray, cardId, this).executeSomehow();

        mSetsAdapter = new SetsAdapter(fragment, setsArray, cardId, cardName);
    }

    public int getCount() {
        // Example: 9 formats and 3 sets give 9 + 3 + 2 = 14 rows.
        return mFormatsArray.size() + mSetsAdapter.getCount() + NUM_HEADERS;
    }

    /**
     * Maps a list position to an index inside its own section. Example with 9 formats: position 5
     * gives format index 4, position 10 (the set header) gives 0, and position 12 gives set index
     * 1.
     */
    public int getConvertedPosition(int position) {
        int tmp = 0;

        if(position != 0) {
            tmp = position-1;
            if(tmp < mFormatsArray.size()) {
                position = tmp;
            } else {
                // Sets
                tmp = tmp - mFormatsArray.size();

                if(tmp == 0) {
                    // Header
                    position = tmp;
                } else {
                    position = tmp-1;
                }
            }
        }
        return position;
    }

    /**
     * Returns null for both header positions; getView and onItemClick treat null as a header.
     */
    public Object getItem(int position) {
        Object item = null;

        int tmp = 0;

        if(position != 0) {
            tmp = position-1;
            if(tmp < mFormatsArray.size()) {
                item = mFormatsArray.get(tmp);
            } else {
                // Sets
                tmp = tmp - mFormatsArray.size();

                if(tmp == 0) {
                    // Header
                    item = null;
                } else {
                    item = mSetsAdapter.getItem(tmp-1);
                }
            }
        }

        return item;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View view, ViewGroup parent) {
        Object item = getItem(position);

        if (item == null) {
            view = getHeaderView(view, position);
        } else if (item instanceof SetInfo) {
            // The wrapped adapter expects an index into the set list, so the list position is
            // converted first.
            view = mSetsAdapter.getView(getConvertedPosition(position), view, parent);
        } else if (item instanceof FormatInfo) {
            view = FormatInfo.getFormatView(mInflater, view, (FormatInfo) item, true);
        }

        return view;
    }

    private View getHeaderView(View view, int position) {
        FormatViewHolder holder;
        if(view == null) {
            view = mInflater.inflate(android.R.layout.preference_category, null);

            holder = new FormatViewHolder();
            holder.text = (TextView)view.findViewById(android.R.id.title);

            view.setTag(holder);
        } else {
            holder = (FormatViewHolder)view.getTag();
        }

        // Only position 0 is the format header; any other null item here is the set header.
        if(position == 0) {
            holder.text.setText(getString(R.string.format));
        } else {
            holder.text.setText(getString(R.string.set));
        }

        return view;
    }    

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    public boolean isEnabled(int position) {
        int type = getItemViewType(position);
        // Only format rows and set rows (types 1 and 3) are clickable; both headers are disabled.
        return type == 1 || type == 3;
    }

    /**
     * Types are 0 for the format header, 1 for a format row, 2 for the set header and 3 for a set
     * row. Distinct types let the ListView hand getView only recycled rows of the same kind, so
     * the holder casts on view.getTag() match.
     */
    public int getItemViewType(int position) {
        int tmp = 0;
        int type = 0;

        if(position == 0) {
            type = 0;
        } else {
            tmp = position-1;
            if(tmp < mFormatsArray.size()) {
                type = 1;
            } else {
                // Sets
                tmp = tmp - mFormatsArray.size();

                if(tmp == 0) {
                    // Header
                    type = 2;
                } else {
                    type = 3;
                }
            }
        }

        return type;
    }


    @Override
    public int getViewTypeCount() {
        // Must cover the four values getItemViewType can return.
        return 4;
    }

    private String getString(int resId) {
        return mFragment.getString(resId);
    }

    @Override
    public void onFormatValidationCompleted() {
        // Posted to the UI thread because notifying adapter changes has to happen there, and the
        // redraw picks up each FormatInfo's current validity flags.
        mFragment.runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    public int convertToSetsIndex(int position) {
        // Example with 9 formats: position 11, the first set row, gives 11 - 9 - 2 = 0.
        return position - mFormatsArray.size() - NUM_HEADERS;
    }
}
