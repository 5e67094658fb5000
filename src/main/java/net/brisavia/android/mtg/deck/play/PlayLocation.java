/*
 * Lists the zones a card can be in during a simulated game and gives each an action string that
 * signals a change to that zone.
 */
package net.brisavia.android.mtg.deck.play;

public enum PlayLocation {
    Library,
    Hand,
    Battlefield,
    Graveyard,
    Exiled;

    /**
     * Every constant has a case, so the result is never null.
     */
    public String getNotificationAction() {
        String action = null;
        switch (this) {
            case Library:
                action = "net.brisavia.mtg.action.library.changed";
                break;
            case Hand:
                action = "net.brisavia.mtg.action.hand.changed";
                break;
            case Battlefield:
                action = "net.brisavia.mtg.action.battlefield.changed";
                break;
            case Graveyard:
                action = "net.brisavia.mtg.action.graveyard.changed";
                break;
            case Exiled:
                action = "net.brisavia.mtg.action.exiled.changed";
                break;
        }

        return action;
    }
}
