/*
 * Shows a preference screen built from the XML preference resources passed in the launching
 * intent, and can store the values in a named shared-preferences file instead of the activity's
 * default one. The static show and showForResult helpers put the resource ids and the file name
 * into intent extras, and onCreate reads those extras back, so any other launcher must set the
 * same extras. initDefault writes the same resources' defaults into a named file without opening
 * the screen.
 */
package com.galrodor.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class SettingsActivity extends PreferenceActivity {

    public static final String PARAM_SETTINGS_NAME = "settingName";
    public static final String PREF_RES_IDS = "prefResIds";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String settingsName = intent.getStringExtra(PARAM_SETTINGS_NAME);
        // The file name is set before any resource is added so that the preferences load and save
        // their values in the named file.
        if (settingsName != null) {
           getPreferenceManager().setSharedPreferencesName(settingsName);
        }

        int[] resIds = intent.getIntArrayExtra(PREF_RES_IDS);
        // Without resource ids the screen opens empty.
        if (resIds == null) {
            return;
        }

        // Resources are added in array order, so each later resource's entries appear below the
        // earlier ones on the same screen.
        for (int i = 0; i < resIds.length; ++i) {
            addPreferencesFromResource(resIds[i]);
        }
    }

    /**
     * No file name extra is set here, so onCreate keeps the activity's default preferences file.
     */
    public static void show(Activity act, int[] prefResIds) {
        Intent intent = new Intent(act, SettingsActivity.class);
        intent.putExtra(PREF_RES_IDS, prefResIds);
        act.startActivity(intent);
    }

    /**
     * A null settingsFileName acts like the two-argument form, because getStringExtra then returns
     * null and onCreate skips the name.
     */
    public static void show(Activity act, String settingsFileName, int[] prefResIds) {
        Intent intent = new Intent(act, SettingsActivity.class);
        intent.putExtra(PREF_RES_IDS, prefResIds);
        intent.putExtra(PARAM_SETTINGS_NAME, settingsFileName);
        act.startActivity(intent);
    }

    /**
     * The requestCode is handed back to the caller's onActivityResult when the screen closes.
     */
    public static void showForResult(Activity act, String settingsFileName, int[] prefResIds, int requestCode) {
        Intent intent = new Intent(act, SettingsActivity.class);
        intent.putExtra(PREF_RES_IDS, prefResIds);
        intent.putExtra(PARAM_SETTINGS_NAME, settingsFileName);
        act.startActivityForResult(intent, requestCode);
    }

    /**
     * Writes each resource's XML defaults into the named file; prefResIds must not be null. Every
     * resource is read, and only keys that are not yet set receive their default value.
     */
    public static void initDefault(Context ctx, String sharedPrefsName, int[] prefResIds) {
        for (int i = 0; i < prefResIds.length; ++i) {
            PreferenceManager.setDefaultValues(ctx, sharedPrefsName, Context.MODE_PRIVATE, prefResIds[i], true);
        }
    }
}
