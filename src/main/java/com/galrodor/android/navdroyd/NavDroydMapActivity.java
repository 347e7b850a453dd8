/*
 * Extends the map screen with startup checks and help screens. On a fresh start it checks storage
 * and reloads map data. If maps exist, it shows the short manual once, or failing that the recent
 * changes once per version. Its menu opens map management and both help pages. Returning from map
 * management checks the manual again. Dialog ids 11 to 13 are its own, and ids it does not handle
 * go to the superclass.
 */
package com.galrodor.android.navdroyd;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.galrodor.android.droyd.DroydApplication;
import com.galrodor.android.droyd.DroydMapActivity;
import com.galrodor.android.reporting.HelpActivity;
import com.galrodor.android.util.AndroidUtils;

public class NavDroydMapActivity extends DroydMapActivity
{
    /**
     * DIALOG_INFO has no case in onCreateDialog here, so that id falls through to the superclass.
     */
    static final int DIALOG_NO_SDCARD = 11;
    static final int DIALOG_NO_MAPS   = 12;
    static final int DIALOG_INFO      = 13;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Only on a fresh start, so restoring the screen does not reload data or show help again.
        // Before the superclass handles the intent, as reloading resets the route and its goal.
        if(savedInstanceState == null)
            checkMapData();

        super.onCreate(savedInstanceState);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        AlertDialog.Builder builder;

        switch(id) {
        // Both OK and cancelling finish the map screen.
        case DIALOG_NO_SDCARD : // show dialog notifying that the sdcard can not be found
            builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.no_sdcard_found);
            builder.setCancelable(true);
            builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        NavDroydMapActivity.this.finish();
                    }
                });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    NavDroydMapActivity.this.finish();
                }
            });
            return builder.create();
        case DIALOG_NO_MAPS : // show dialog notifying that no maps have been found on the sdcard
            builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.no_maps_found);
            builder.setCancelable(true);
            builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // This request code is the one onActivityResult checks to decide whether to
                        // show the manual.
                        ManageMapsActivity.start(NavDroydMapActivity.this, REQUEST_MANAGE_MAPS);
                    }
                });
            builder.setNegativeButton(android.R.string.cancel, null);
            return builder.create();
        // Any id without a case here, including DIALOG_INFO, is built by the superclass.
        default :
            return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        switch (item.getItemId()) {
            case R.id.manage_maps:
                // REQUEST_MANAGE_MAPS is not declared in this class, so it comes from the
                // superclass. MainActivity's constant of that name is private.
                ManageMapsActivity.start(this, REQUEST_MANAGE_MAPS);
                return true;
            case R.id.map_menu_manual:
                showShortManual();
                return true;
            case R.id.map_menu_recent_changes:
                showRecentChanges();
                return true;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The manual check runs first, then every result still goes on to the superclass.
        switch(requestCode) {
        case REQUEST_MANAGE_MAPS:
            checkShortManual();
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * At most one help screen appears: the manual takes precedence, and recent changes are checked
     * only when it was not shown. With no maps, only the no-maps dialog is shown.
     */
    protected void checkMapData()
    {
        if(!checkSDCard())
            showDialog(DIALOG_NO_SDCARD);
        else {
            DroydApplication app = (DroydApplication)getApplication();
            app.updateData();
            if(app.isMapEmpty())
                showDialog(DIALOG_NO_MAPS);
            else
                if(!checkShortManual())
                    checkRecentChanges();
        }
    }

    protected boolean checkShortManual()
    {
        // Shows the manual when AndroidUtils.checkOnce returns true for key "helpScreen" and value
        // "1". The return value reports whether it was shown, which checkMapData uses.
        if(AndroidUtils.checkOnce(this, "helpScreen", "1")) {
            showShortManual();
            return true;
        }
        else
            return false;
    }

    protected void showShortManual()
    {
        HelpActivity.showHelp(this, getString(R.string.short_manual), new String[] { "short_manual.html" } , HelpActivity.STYLE_DIALOG);
    }

    protected boolean checkRecentChanges()
    {
        // Same pattern for recent changes, but keyed by the app version through checkOnceVersion.
        if(AndroidUtils.checkOnceVersion(this, "recentChanges")) {
            showRecentChanges();
            return true;
        }
        else
            return false;
    }

    protected void showRecentChanges()
    {
        HelpActivity.showHelp(this, getString(R.string.recent_changes), new String[] { "recent_changes.html" } , HelpActivity.STYLE_DIALOG);
    }

}
