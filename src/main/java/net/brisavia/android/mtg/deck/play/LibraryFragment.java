/*
 * Shows the play simulator's library through a LibraryAdapter and drives it from the screen's
 * controls. One button switches between showing every card and keeping them face down, the shuffle
 * button reorders the library through PlaySimulatorDao, and the filter field narrows the cards by
 * name while all are shown. Row taps either pass the card to the base fragment or flip a single
 * card.
 */
package net.brisavia.android.mtg.deck.play;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;

import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.dao.PlaySimulatorDao;

public class LibraryFragment extends PlaySimulatorBaseFragment
        implements TextWatcher, View.OnClickListener {

    public static Fragment newInstance() {
        return new LibraryFragment();
    }

    @Override
    protected int getFragmentResId() {
        return R.layout.fragment_play_hand;
    }

    @Override
    protected PlayLocation getPlayLocation() {
        return PlayLocation.Library;
    }

    @Override
    protected void recreateAdapter() {
        LibraryAdapter adapter = new LibraryAdapter(this, getContext());
        setAdapter(adapter);
        // The button and filter follow the new adapter's show state, which starts false.
        updateButtons(adapter.getShowCards());
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        LibraryAdapter libraryAdapter = (LibraryAdapter) getAdapter();
        if (libraryAdapter.getShowCards()) {
            // While all cards are shown the list may be filtered, so the position is mapped to the
            // card's index in the full library first.
            super.onItemClick(adapter, view, libraryAdapter.getRealPosition(position), id);
        } else {
            // While hidden, a tap only flips that one card.
            libraryAdapter.toggleRevealCard(position);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Hide hand buttons, show library buttons
        findViewById(R.id.playSimulatorDrawHandLayout).setVisibility(View.GONE);
        findViewById(R.id.playSimulatorDrawCardLayout).setVisibility(View.VISIBLE);

        Button shuffle = (Button) findViewById(R.id.playSimulatorShuffleLibrary);
        EditText find = (EditText) findViewById(R.id.playSimulatorFilter);

        find.addTextChangedListener(this);
        shuffle.setOnClickListener(this);
        ((LibraryAdapter) getAdapter()).setShowCards(false);
    }

    @Override
    protected void onDeckIsReady() {
        // A new adapter, since each one holds its own copy of the library.
        recreateAdapter();
    }

    private void updateButtons(boolean show) {
        Button button = (Button) findViewById(R.id.playSimulatorDrawDard);
        button.setText(show ? R.string.hide_library : R.string.reveal_library);
        button.setOnClickListener(this);

        EditText filter = (EditText) findViewById(R.id.playSimulatorFilter);
        if (show) {
            filter.setVisibility(View.VISIBLE);
        } else {
            // Setting the text fires afterTextChanged, which resets the adapter's filter to the
            // full library before the field is hidden.
            filter.setText("");
            filter.setVisibility(View.GONE);
        }
    }

    public void onClick(View view) {
        if (view.getId() == R.id.playSimulatorDrawDard) {
            LibraryAdapter adapter = (LibraryAdapter) getAdapter();
            // Buttons are updated before the adapter, so hiding clears the filter first;
            // setShowCards then forgets individually revealed cards.
            boolean show = !adapter.getShowCards();
            updateButtons(show);
            adapter.setShowCards(show);
        } else if (view.getId() == R.id.playSimulatorShuffleLibrary) {
            PlaySimulatorDao.shuffleLibrary(getContext());
        }
    }

    /**
     * Each edit re-filters the full library with the field's whole text.
     */
    public void afterTextChanged(Editable s) {
        String text = ((EditText) findViewById(R.id.playSimulatorFilter)).getText().toString();
        ((LibraryAdapter) getAdapter()).setFilter(text);
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
