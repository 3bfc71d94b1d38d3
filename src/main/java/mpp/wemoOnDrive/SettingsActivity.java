package mpp.wemoOnDrive;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The preferences the app reads, under the keys it reads them by.
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
