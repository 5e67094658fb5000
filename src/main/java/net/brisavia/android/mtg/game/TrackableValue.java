/*
 * Holds one per-player counter (life, poison or energy) with a text history of its changes. It
 * also moves the counter's image and number views on a player layout between a small resting form
 * and an enlarged forward form. Values change through updateValue, and updateHistory later folds
 * the net change since the last entry into historyString, so several changes between two
 * updateHistory calls become one line. reset and restoreStatus set the value, sync the baseline
 * and update the shown text, while saveStatus and restoreStatus store value and history under keys
 * that include the player index.
 */
package net.brisavia.android.mtg.game;

import android.content.SharedPreferences;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.widget.TextView;

import net.brisavia.android.mtg.R;

public class TrackableValue {
    /**
     * History keys are format patterns filled with the player index, so index 1 with Life gives
     * "p1LifeHistory"; the value keys below are plain prefixes to which the index is appended,
     * giving "lifep1".
     */
    private static final String SETTING_LIFE_HISTORY = "p%dLifeHistory";
    private static final String SETTING_POISON_HISTORY = "p%dPoisonHistory";
    private static final String SETTING_ENERGY_HISTORY = "p%dEnergyHistory";
    private static final String SETTINGS_LIFE_VALUE = "lifep";
    private static final String SETTINGS_POISON_VALUE = "poison_counters_p_";
    private static final String SETTINGS_ENERGY_VALUE = "energy_p_";
    /**
     * Baseline for the next history entry; updateHistory measures the change from here and then
     * moves it up to currentValue.
     */
    int previousValue;
    int currentValue;
    String historyString = "";
    private final Tracker mTracker;
    private int mTrackerImage;
    private int mTrackerText;
    private int mTrackerDivider;
    /**
     * Kept by reset so restoreStatus can fall back to it when no value was saved.
     */
    private int mInitialValue;

    public enum Tracker {
        Life,
        Poison,
        Energy;

        public String getHistoryPrefKey() {
            String key;
            switch (this) {
                case Life:
                    key = SETTING_LIFE_HISTORY;
                    break;
                case Poison:
                    key = SETTING_POISON_HISTORY;
                    break;
                case Energy:
                    key = SETTING_ENERGY_HISTORY;
                    break;
                default:
                    key = "";
            }
            return key;
        }

        public String getValuePrefKey() {
            String key;
            switch (this) {
                case Life:
                    key = SETTINGS_LIFE_VALUE;
                    break;
                case Poison:
                    key = SETTINGS_POISON_VALUE;
                    break;
                case Energy:
                    key = SETTINGS_ENERGY_VALUE;
                    break;
                default:
                    key = "";
            }
            return key;
        }

        /**
         * Only life may be negative; poison and energy are clamped to 0 by setValue and
         * updateValue.
         */
        public boolean canGoBelowZero() {
            return this.equals(Tracker.Life);
        }
    }

    public TrackableValue(int trackerImage, int trackerText, int divider, Tracker tracker) {
        mTracker = tracker;
        mTrackerImage = trackerImage;
        mTrackerText = trackerText;
        mTrackerDivider = divider;
    }

    /**
     * Sets both value and baseline and clears the history, so a reset never shows up as a history
     * line; clamping applies, so reset(-5) on poison shows 0.
     */
    public void reset(int initialValue, View playerView) {
        mInitialValue = initialValue;
        setValue(initialValue);
        historyString = "";
        TextView textView = (TextView) playerView.findViewById(getTextResId());
        textView.setText(String.valueOf(currentValue));
    }

    public int getDividerResId() {
        return mTrackerDivider;
    }

    public int getImageResId() {
        return mTrackerImage;
    }

    public int getTextResId() {
        return mTrackerText;
    }

    public Tracker getTracker() {
        return mTracker;
    }

    /**
     * Each view's running animation is cancelled first so a half-finished forward move does not
     * keep running against this one. Image and text then ease back to unscaled and untranslated
     * over 200 ms, and the divider is shown again.
     */
    public void animateBack(View playerView) {
        View trackerImageView = playerView.findViewById(getImageResId());
        ViewCompat.animate(trackerImageView).cancel();
        ViewCompat.animate(trackerImageView)
                .scaleX(1)
                .scaleY(1)
                .translationY(0)
                .setDuration(200)
                .start();

        View scoreTextView = playerView.findViewById(getTextResId());
        ViewCompat.animate(scoreTextView).cancel();
        ViewCompat.animate(scoreTextView)
                .scaleX(1)
                .scaleY(1)
                .setDuration(200)
                .translationX(0)
                .translationY(0)
                .start();

        playerView.findViewById(getDividerResId()).setVisibility(View.VISIBLE);
    }

    public void animateForward(View playerView) {
        View trackerImageView = playerView.findViewById(getImageResId());
        ViewCompat.animate(trackerImageView).cancel();
        // Starting from identity makes the animation begin at the resting form even if an earlier
        // one was cut short.
        ViewCompat.setScaleX(trackerImageView, 1);
        ViewCompat.setScaleY(trackerImageView, 1);
        ViewCompat.setTranslationX(trackerImageView, 0);
        ViewCompat.setTranslationY(trackerImageView, 0);
        ViewCompat.animate(trackerImageView)
                .scaleX(1.8f)
                .scaleY(1.8f)
                .translationY(16)
                .setDuration(200)
                .start();

        TextView scoreTextView = (TextView) playerView.findViewById(getTextResId());
        ViewCompat.animate(scoreTextView).cancel();
        ViewCompat.setScaleX(scoreTextView, 1);
        ViewCompat.setScaleY(scoreTextView, 1);
        ViewCompat.setTranslationX(scoreTextView, 0);
        ViewCompat.setTranslationY(scoreTextView, 0);
        // The anchor and text positions are read only after the text was put back to zero
        // translation, so the offsets are measured from its resting place.
        int[] pos1 = new int[2];
        int[] pos2 = new int[2];
        playerView.findViewById(R.id.textAnchor).getLocationOnScreen(pos1);
        scoreTextView.getLocationOnScreen(pos2);
        // Offset that puts the text's center on the anchor's top-left point: anchor x 300, text x
        // 100 and width 40 give 300 - 100 - 20 = 180. Width / 2 is integer division.
        float translateX = pos1[0] - pos2[0] - scoreTextView.getWidth() / 2;
        float translateY = pos1[1] - pos2[1] - scoreTextView.getHeight() / 2;
        // Ratio of the player life text size to the current text size, e.g. 48 / 16 = 3, so the
        // number ends up drawn at the life counter's size.
        float scale = playerView.getResources().getDimension(R.dimen.player_life_text_size) / scoreTextView.getTextSize();

        // The 100 ms start delay lets the image begin growing before the number moves.
        ViewCompat.animate(scoreTextView)
                .setDuration(200)
                .setStartDelay(100)
                .translationXBy(translateX - ViewCompat.getTranslationX(scoreTextView))
                .translationYBy(translateY - ViewCompat.getTranslationY(scoreTextView))
                .scaleX(scale)
                .scaleY(scale)
                .start();

        playerView.findViewById(getDividerResId()).setVisibility(View.INVISIBLE);
    }

    /**
     * Jumps straight to the end state of animateForward, with the same image scale and offset and
     * the same anchor math for the text, without animating.
     */
    public void setForwardPosition(View playerView) {
        View trackerImageView = playerView.findViewById(getImageResId());
        ViewCompat.animate(trackerImageView).cancel();
        ViewCompat.setScaleX(trackerImageView, 1.8f);
        ViewCompat.setScaleY(trackerImageView, 1.8f);
        ViewCompat.setTranslationY(trackerImageView, 16);

        TextView scoreTextView = (TextView) playerView.findViewById(getTextResId());
        ViewCompat.animate(scoreTextView).cancel();
        // Measured from identity, as in animateForward, so a text already moved or scaled is not
        // offset twice.
        ViewCompat.setScaleX(scoreTextView, 1);
        ViewCompat.setScaleY(scoreTextView, 1);
        ViewCompat.setTranslationX(scoreTextView, 0);
        ViewCompat.setTranslationY(scoreTextView, 0);
        int[] pos1 = new int[2];
        int[] pos2 = new int[2];
        playerView.findViewById(R.id.textAnchor).getLocationOnScreen(pos1);
        scoreTextView.getLocationOnScreen(pos2);
        float translateX = pos1[0] - pos2[0] - scoreTextView.getWidth() / 2;
        float translateY = pos1[1] - pos2[1] - scoreTextView.getHeight() / 2;
        float scale = playerView.getResources().getDimension(R.dimen.player_life_text_size) / scoreTextView.getTextSize();
        ViewCompat.setTranslationX(scoreTextView, translateX);
        ViewCompat.setTranslationY(scoreTextView, translateY);
        ViewCompat.setScaleX(scoreTextView, scale);
        ViewCompat.setScaleY(scoreTextView, scale);

        playerView.findViewById(getDividerResId()).setVisibility(View.INVISIBLE);
    }

    public void saveStatus(SharedPreferences.Editor editor, int idx) {
        // Writes into the caller's editor only; nothing is stored until the caller commits or
        // applies it.
        editor.putString(String.format(mTracker.getHistoryPrefKey(), idx), getHistoryString());
        editor.putInt(mTracker.getValuePrefKey() + idx, getValue());
    }

    public void restoreStatus(SharedPreferences prefs, int idx, View playerView) {
        // Missing keys fall back to an empty history and to mInitialValue, which is 0 until reset
        // has run. Going through setValue aligns the baseline, so the restored value does not
        // create a history line.
        historyString = prefs.getString(String.format(mTracker.getHistoryPrefKey(), idx), "");
        setValue(prefs.getInt(mTracker.getValuePrefKey() + idx, mInitialValue));
        TextView textView = (TextView) playerView.findViewById(getTextResId());
        textView.setText(String.valueOf(currentValue));
    }

    private void setValue(int value) {
        // A negative value for a counter that cannot go below zero recurses once with 0, so poison
        // -2 becomes 0, while life -2 stays -2.
        if (value < 0 && !mTracker.canGoBelowZero()) {
            setValue(0);
        } else {
            currentValue = value;
            previousValue = currentValue;
        }
    }

    /**
     * Changes only the shown value; previousValue stays put so the change is recorded later by
     * updateHistory.
     */
    public void updateValue(int newValue) {
        if (newValue < 0 && !mTracker.canGoBelowZero())
            updateValue(0);
        else
            currentValue = newValue;
    }

    public int getValue() {
        return currentValue;
    }

    /**
     * Returns the net change, or 0 when nothing changed, in which case no line is added. Example:
     * baseline 20 and current 17 append "20 ( -3 )", on a new line if the history is not empty,
     * and move the baseline to 17.
     */
    public int updateHistory(boolean forcedUpdate) {
        int diff = currentValue - previousValue;
        if (diff != 0) {
            if (historyString.length() > 0)
                historyString += String.format("\n%d ( %+d )", previousValue, diff);
            else
                historyString += String.format("%d ( %+d )", previousValue, diff);
            previousValue = currentValue;
            return diff;
        } else {
            return 0;
        }
    }

    public String getHistoryString() {
        return historyString;
    }

    public int getPreviousValue() {
        return previousValue;
    }
}
