package net.brisavia.android.mtg.profiles;

/**
 * Host activity of the profile fragments.
 */
public interface ProfileManagerListener {

	void openProfileById(long id);

	void createNewProfile();

	void onProfileNameChanged(long profileId);

	void onProfileDeleted(long profileId);
}
