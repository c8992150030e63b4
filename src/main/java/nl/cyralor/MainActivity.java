/*
 * Stores a fixed companyId in the default shared preferences, then runs the inherited button-based
 * main screen setup.
 */
package nl.cyralor;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import nl.jalsatia.social.main.MainActivityButtonBase;

public class MainActivity extends MainActivityButtonBase
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("companyId", 3906);
        // commit writes synchronously, so the value is already persisted when super.onCreate runs.
        editor.commit();

        super.onCreate(savedInstanceState);
    }
}
