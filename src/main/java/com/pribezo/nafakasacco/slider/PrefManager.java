/*
 * Records whether the app is being launched for the first time by storing one boolean in a private
 * SharedPreferences file.
 */
package com.pribezo.nafakasacco.slider;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefManager {
    SharedPreferences pref;

    SharedPreferences.Editor editor;

    // shared pref mode
    int PRIVATE_MODE = 0;

    // Shared preferences file name
    private static final String PREF_NAME = "firsttime";

    private static final String IS_FIRST_TIME_LAUNCH = "IsFirstTimeLaunch";

    Context _context;

    public PrefManager(Context context) {
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        // One editor is made per instance and reused by every write.
        editor = pref.edit();
    }

    public void setFirstTimeLaunch(boolean isFirstTime) {
        editor.putBoolean(IS_FIRST_TIME_LAUNCH, isFirstTime);
        // commit writes synchronously, so the flag is saved before the method returns.
        editor.commit();
    }

    public boolean isFirstTimeLaunch() {
        // Returns true when the key was never written, so a fresh install counts as a first
        // launch.
        return pref.getBoolean(IS_FIRST_TIME_LAUNCH, true);
    }
}
