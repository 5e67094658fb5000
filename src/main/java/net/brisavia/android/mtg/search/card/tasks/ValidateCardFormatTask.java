package net.brisavia.android.mtg.search.card.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.util.List;

import net.brisavia.android.mtg.deck.FormatUtils;
import net.brisavia.android.mtg.search.card.FormatInfo;

/**
 * Card format's validation AsyncTask.
 *
 */
public class ValidateCardFormatTask extends AsyncTask<String, Void, Void> {
    private Context mContext;
    private List<FormatInfo> mFormatsArray;
    private String mCardId;
    private FormatValidationListener mListener;

    /**
     * Default constructor.
     * @param context for ContentResolver instance.
     * @param formatsArray Format's to validate.
     * @param cardId Card id.
     * @param listener Callback for validation complete.
     */
    public ValidateCardFormatTask(final Context context,
            final List<FormatInfo> formatsArray,
            final String cardId,
            final FormatValidationListener listener) {
        mContext = context;
        mFormatsArray = formatsArray;
        mCardId = cardId;
        mListener = listener;
    }

    @Override
    protected Void doInBackground(final String... args) {
        // mCardId must parse as a long. Otherwise NumberFormatException ends the task before any
        // format is checked.
        final long cardId = Long.parseLong(mCardId);
        for (int i = 0; i < mFormatsArray.size(); i++) {
            // The format's toString() is the name passed to the validity check.
            final String formatName = mFormatsArray.get(i).toString();
            final boolean isValid = FormatUtils.
                    checkCardValidity(mContext.getContentResolver(), cardId,
                            formatName);
            // Results are written into the shared FormatInfo objects, and the listener reads them
            // from that list.
            mFormatsArray.get(i).setValidity(isValid);
        }
        return null;
    }

    @Override
    protected void onPostExecute(final Void result) {
        super.onPostExecute(result);
        // Runs on the UI thread only after every format in the list has its validity set.
        mListener.onFormatValidationCompleted();
    }
    
    /**
     * Executes in as efficient a way as possible.
     */
    public AsyncTask<String, Void, Void> executeSomehow(String... args) {
        // From Honeycomb on, the task runs on the thread pool so validations do not wait behind
        // other tasks.
        return (Build.VERSION.SDK_INT>= Build.VERSION_CODES.HONEYCOMB ? ExecutorTools.execute(this, args) : super.execute(args)); 
    }

    /**
     * Listener for format validation complete event.
     *
     */
    public interface FormatValidationListener {
        /**
         * Called when validation has been completed.
         */
        void onFormatValidationCompleted();
    }
}
