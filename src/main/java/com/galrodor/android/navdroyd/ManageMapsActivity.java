/*
 * Sets up the generic file-management screen for maps. Before calling super.onCreate, onCreate
 * assigns the inherited fields that select the data folder, update source, temp folder, root entry
 * and a zip offline link. The options menu adds an update of the whole map root and the
 * map-provider settings. There are two start variants; the one with a request code lets the caller
 * react when the screen closes.
 */
package com.galrodor.android.navdroyd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.galrodor.android.filemgr.FileUpdateTask;
import com.galrodor.android.filemgr.ManageFilesActivity;
import com.galrodor.android.util.SettingsActivity;

public class ManageMapsActivity extends ManageFilesActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // These inherited fields are all assigned before super.onCreate is called, so they already
        // hold these values while the base class runs its onCreate.
        fileFolder = NavDroydConfig.DATA_FOLDER;
        fileURL = "http://maps.mapapp.example/1/latest";
        tmpFolder = NavDroydConfig.TMP_FOLDER;
        root = NavDroydConfig.MAPS;
        offlineLinkType = FileUpdateTask.LINK_TYPE_ZIP;
        offlineURL = "http://dl.mapapp.example/maps/BA";

        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.manage_maps, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
        case R.id.update_maps:
            // Runs an update starting at the maps root entry chosen in onCreate.
            update(root, true, false);
            return true;
        case R.id.map_menu_settings:
            SettingsActivity.show(this, new int[]{ R.xml.settings_map_provider });
        }

        return false;
    }

    public static void start(Activity parent)
    {
        Intent intent = new Intent(parent, ManageMapsActivity.class);
        parent.startActivity(intent);
    }

    /**
     * MainActivity and NavDroydMapActivity use this variant with REQUEST_MANAGE_MAPS. Their
     * onActivityResult then reloads data or shows the manual.
     */
    public static void start(Activity parent, int requestCode)
    {
        Intent intent = new Intent(parent, ManageMapsActivity.class);
        parent.startActivityForResult(intent, requestCode);
    }

}
