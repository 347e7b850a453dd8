/*
 * Serves as the app's start screen. Buttons open the map, nearby places and route planning, and a
 * search field opens an action menu for the first feature it finds. On a fresh start it checks for
 * crash reports, then checks that external storage is writable and that map data exists, raising
 * dialogs by id through showDialog. onCreateDialog offers each id to ReportBuilder first and
 * builds its own dialogs only when that returns null. Coming back from map management always
 * reloads the application's map data.
 */
package com.galrodor.android.navdroyd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.galrodor.android.droyd.DroydMapActivity;
import com.galrodor.android.droyd.PlaceCategoryActivity;
import com.galrodor.android.droyd.SearchText;
import com.galrodor.android.reporting.ReportBuilder;
import com.galrodor.android.util.ListDialogBuilder;
import com.galrodor.android.util.SettingsActivity;
import com.galrodor.map.geomap.feature.Feature;

import java.io.File;

public class MainActivity extends Activity
{
    /**
     * Request code shared by both map-management launches (menu and no-maps dialog), so
     * onActivityResult can recognise the return and reload data.
     */
    private static final int REQUEST_MANAGE_MAPS = 1;

    /**
     * Dialog ids for showDialog. Because ReportBuilder.onCreateDialog sees every id first, any
     * dialog it returns for one of these ids is used instead of the ones built here.
     */
    private static final int DIALOG_NO_SDCARD = 1;
    private static final int DIALOG_NO_MAPS = 2;
    private static final int DIALOG_INFO = 3;

    /**
     * Crash reports and the map check run only when savedInstanceState is null, so recreating the
     * activity, for example after rotation, does not repeat their dialogs. The test positioning
     * provider is reset on every creation.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.main);

        // check for crash reports
        if(savedInstanceState == null)
            ReportBuilder.checkCrashReport(this);

        final Button map = (Button)findViewById(R.id.button_map);
        map.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DroydMapActivity.showMap(MainActivity.this);
            }
        });

        final Button find = (Button)findViewById(R.id.button_find);
        find.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PlaceCategoryActivity.showNearPlaces(MainActivity.this);
            }
        });

        final Button route = (Button)findViewById(R.id.button_route);
        route.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DroydMapActivity.startRoutePlaning(MainActivity.this);
            }
        });

        SearchText search = (SearchText)findViewById(R.id.search);
        search.setOnFeaturesSelectedListener(new SearchText.OnFeaturesSelectedListener() {
            @Override
            public void onFeaturesSelected(String name, double x, double y, Feature[] features) {
                // A search can yield several features, but only the first is offered in the menu.
                // An empty array opens no menu.
                if(features.length > 0)
                    openFeatureMenu(name, features[0]);
            }
        });

        if(savedInstanceState == null)
            checkMapData();

        // set a default test positioning provider
        NavDroydApplication app = (NavDroydApplication)getApplication();
        app.resetTestProvider();
    }

    /**
     * Builds a list dialog titled with the search label. Each of its three entries passes the same
     * label and feature on, to show it on the map, start guidance to it, or search places near it.
     */
    protected void openFeatureMenu(final String label, final Feature feature)
    {
        ListDialogBuilder list = new ListDialogBuilder(this);
        list.setTitle(label);

        list.addEntry(R.string.poi_menu_show_map, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DroydMapActivity.showFeatureOnMap(MainActivity.this, label, feature);
            }
        });

        list.addEntry(R.string.map_menu_guide_here, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DroydMapActivity.startGuidance(MainActivity.this, label, feature); // open map with guidance
            }
        });
        list.addEntry(R.string.map_menu_search_nearby, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlaceCategoryActivity.showNearPlaces(MainActivity.this, feature);
            }
        });

        list.create().show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items not handled here return false, so the framework goes on to its default handling.
        switch(item.getItemId()) {
        case R.id.info :
            showDialog(DIALOG_INFO);
            return true;
        case R.id.manage_maps :
            ManageMapsActivity.start(this, REQUEST_MANAGE_MAPS);
            return true;
        case R.id.map_menu_settings :
            SettingsActivity.show(this, new int[]{ R.xml.settings_map_provider });
            return true;
        }

        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Map data is reloaded whatever the resultCode, so a cancelled map-management screen still
        // triggers a reload.
        switch(requestCode) {
        case REQUEST_MANAGE_MAPS:
            // update map data
            NavDroydApplication app = (NavDroydApplication)getApplication();
            app.updateData();
            break;
        }
    }

    /**
     * Builds the info dialog's message from the package label and version, e.g.
     * "<html><body><h3>Label</h3>Version 1.2 (code 5)</body></html>". If the package cannot be
     * found, the stack trace is printed and the dialog gets an empty message.
     */
    protected String createInfoHTML()
    {
        try {
            StringBuffer info = new StringBuffer();
            PackageManager pm = getPackageManager();
            String pn = getPackageName();
            ApplicationInfo ai = pm.getApplicationInfo(pn, 0);
            PackageInfo pi = pm.getPackageInfo(pn, 0);

            info.append("<html><body>");
            info.append("<h3>"); info.append(pm.getApplicationLabel(ai)); info.append("</h3>");
            info.append("Version ").append(pi.versionName);
            info.append(" (code ").append(pi.versionCode).append(")");
            info.append("</body></html>");

            return info.toString();
        } catch(PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = ReportBuilder.onCreateDialog(this, id);
        if(dialog != null)
            return dialog;

        AlertDialog.Builder builder;

        switch(id) {
        // Both OK and cancelling end the activity, so the app does not stay open without storage.
        case DIALOG_NO_SDCARD : // show dialog notifying that the sdcard can not be found
            builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.no_sdcard_found);
            builder.setCancelable(true);
            builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        MainActivity.this.finish();
                    }
                });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    MainActivity.this.finish();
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
                        // Uses REQUEST_MANAGE_MAPS so that onActivityResult reloads the data once
                        // the user returns.
                        ManageMapsActivity.start(MainActivity.this, REQUEST_MANAGE_MAPS);
                    }
                });
            builder.setNegativeButton(android.R.string.cancel, null);
            return builder.create();
        case DIALOG_INFO :
            builder = new AlertDialog.Builder(this);
            String info = createInfoHTML();
            builder.setMessage(Html.fromHtml(info));
            builder.setCancelable(true);
            builder.setPositiveButton(android.R.string.ok, null);
            return builder.create();
        }

        // Null for ids that neither ReportBuilder nor this switch knows.
        return null;
    }

    /**
     * True only when the external storage directory exists as a directory and is writable.
     */
    protected boolean checkSDCard()
    {
        File sdcard = Environment.getExternalStorageDirectory();
        if(!sdcard.isDirectory() || !sdcard.canWrite())
            return false;

        return true;
    }

    /**
     * updateData runs before isMapEmpty, so the emptiness check sees the files currently on
     * storage.
     */
    protected void checkMapData()
    {
        if(!checkSDCard())
            showDialog(DIALOG_NO_SDCARD);
        else {
            NavDroydApplication app = (NavDroydApplication)getApplication();
            app.updateData();
            if(app.isMapEmpty())
                showDialog(DIALOG_NO_MAPS);
        }
    }

}
