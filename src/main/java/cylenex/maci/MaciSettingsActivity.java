/*
 * Builds the options screen from the settings XML resource, and PreferenceActivity keeps each
 * checkbox under its key with no further code here.
 */
package cylenex.maci;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The wallpaper's settings screen, opened by the picker's settings button. Its options land in the
 * default SharedPreferences, where MaciWSEngine.sendParameters reads them.
 */
public class MaciSettingsActivity extends PreferenceActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
