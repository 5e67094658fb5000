/*
 * Dialog that lets the user pick a game type and a player count for a new game. show preloads both
 * spinners from the default shared preferences. OK maps the spinner positions back to a game type
 * constant and a count, hands both to the listener and closes, while Cancel only closes.
 */
package net.brisavia.android.mtg.game.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Spinner;

import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.game.LifeCounterFragment;

public class NewGameDialog extends Dialog
        implements View.OnClickListener {
    private OnGameSettingsChangeListener mListener;


    public NewGameDialog(Context context, OnGameSettingsChangeListener listener) {
        super(context);
        mListener = listener;
        setTitle(context.getString(R.string.game_type_dialog_title));
        setContentView(R.layout.new_game_dialog);
        findViewById(R.id.button_ok).setOnClickListener(this);
        findViewById(R.id.button_cancel).setOnClickListener(this);
    }

    @Override
    public void show() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The fallback of 2 players is kept when the stored string is not a number.
        int numPlayers = 2;
        try {
            numPlayers = Integer.parseInt(pref.getString("number_players", "2"));
        } catch (NumberFormatException nfe) {

        }
        Spinner spinner = (Spinner) findViewById(R.id.num_players_spinner);
        // Spinner position 0 stands for two players, so a stored "4" selects position 2;
        // onOkClicked adds the 2 back.
        spinner.setSelection(numPlayers - 2);
        // The preset runs on every show, so the dialog reflects the last stored type rather than
        // the user's previous unconfirmed pick.
        presetGameType(pref.getInt(LifeCounterFragment.PREF_GAME_TYPE, LifeCounterFragment.GAME_TYPE_BASIC));
        super.show();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_ok) {
            onOkClicked();
        } else if (v.getId() == R.id.button_cancel) {
            dismiss();
        }
    }

    private void onOkClicked() {
        int gameType = readGameType();
        // Undoes the offset applied in show: position 1 gives 3 players.
        int numPlayers = ((Spinner) findViewById(R.id.num_players_spinner)).getSelectedItemPosition() + 2;
        // The listener is told before dismiss, so it runs while the dialog is still showing.
        mListener.onMenuSelectorSelected(gameType, numPlayers);
        dismiss();
    }

    // Spinner positions 1 and 2 are swapped relative to the game type values
    private int readGameType() {
        int res;
        // Any position outside 0 to 4 falls back to the basic game type.
        switch (((Spinner) findViewById(R.id.game_type_spinner)).getSelectedItemPosition()) {
            case 0:
                res = LifeCounterFragment.GAME_TYPE_BASIC;
                break;
            case 1:
                res = LifeCounterFragment.GAME_TYPE_2HG;
                break;
            case 2:
                res = LifeCounterFragment.GAME_TYPE_EDH;
                break;
            case 3:
                res = LifeCounterFragment.GAME_TYPE_TINY_LEADERS;
                break;
            case 4:
                res = LifeCounterFragment.GAME_TYPE_DUEL_COMMANDER;
                break;
            default:
                res = LifeCounterFragment.GAME_TYPE_BASIC;
                break;
        }
        return res;
    }

    /**
     * Inverse of readGameType; an unknown type leaves the spinner where it was.
     */
    private void presetGameType(int gameType) {
        Spinner spinner = (Spinner) findViewById(R.id.game_type_spinner);
        switch (gameType) {
            case LifeCounterFragment.GAME_TYPE_BASIC:
                spinner.setSelection(0);
                break;
            case LifeCounterFragment.GAME_TYPE_EDH:
                spinner.setSelection(2);
                break;
            case LifeCounterFragment.GAME_TYPE_2HG:
                spinner.setSelection(1);
                break;
            case LifeCounterFragment.GAME_TYPE_TINY_LEADERS:
                spinner.setSelection(3);
                break;
            case LifeCounterFragment.GAME_TYPE_DUEL_COMMANDER:
                spinner.setSelection(4);
                break;
        }
    }

    public interface OnGameSettingsChangeListener {
        public void onMenuSelectorSelected(int gameType, int numPlayers);
    }
}
