/*
 * Shows one saved pin read-only, or edits an existing or new pin, and picks the mode from the
 * launching intent's action. The static launchers addPin, modifyPin and viewPin build that intent,
 * and handleIntent reads it back. Insert builds a PinRecord from extras, while edit and view load
 * one from the application's PinDatabase by id. readFromPin fills the form from the held pin, and
 * writeToPin copies the edited text back before a save. In view mode the options menu can reopen
 * this activity for editing; when that edit returns RESULT_OK, the pin is reloaded and the OK
 * result is passed on to this activity's own caller.
 */
package com.galrodor.android.droyd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galrodor.android.navdroyd.R;
import com.galrodor.android.util.AndroidUtils;

import java.util.Date;

public class PinDetailsActivity extends Activity
{
    private static final String LOGTAG = PinDetailsActivity.class.getSimpleName();

    /**
     * Intent extra keys shared by the static launchers and handleIntent; insert uses every key
     * except PARAM_ID, while edit and view use only PARAM_ID.
     */
    public static final String PARAM_ID = "id";
    public static final String PARAM_LABEL = "label";
    public static final String PARAM_NOTE = "note";
    public static final String PARAM_TIME = "time";
    public static final String PARAM_LON = "lon";
    public static final String PARAM_LAT = "lat";
    public static final String PARAM_SCALE = "scale";

    /**
     * Request code for the edit screen launched from the view menu; onActivityResult reacts only
     * to this code.
     */
    private static final int REQUEST_MODIFY_PIN = 1;

    /**
     * Taken from the application in onCreate and used for every load, save and remove in this
     * class.
     */
    PinDatabase db;
    /**
     * The pin on screen; the click listeners and menu actions read it, so handleIntent must set it
     * before any of them run. It stays null when the action is not insert, edit or view.
     */
    PinRecord pin = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The database must be fetched before handleIntent runs, because edit and view load their
        // pin from it.
        DroydApplication app = (DroydApplication)getApplication();
        db = app.getPinDatabase();

        Intent intent = getIntent();
        if(intent!=null)
            handleIntent(intent);
    }

    /**
     * Fills the form fields from pin, and a null label or note shows as empty text. In view mode
     * an empty or null note hides both the note title and the note text instead of showing a
     * blank. The pin's time, a millisecond value as Date expects, is shown only in view mode and
     * formatted for the device locale.
     */
    protected void readFromPin(PinRecord pin, boolean viewOnly)
    {
        TextView tv = (TextView)findViewById(R.id.labelText);
        tv.setText(pin.label!=null? pin.label : "");

        if(viewOnly && (pin.note==null || pin.note.equals("")))
        {
            findViewById(R.id.noteTitle).setVisibility(View.GONE);
            findViewById(R.id.noteText).setVisibility(View.GONE);
        }
        else
        {
            tv = (TextView)findViewById(R.id.noteText);
            tv.setText(pin.note!=null? pin.note : "");
        }

        if(viewOnly)
        {
            tv = (TextView)findViewById(R.id.timeText);
            tv.setText(new Date(pin.time).toLocaleString());
        }
    }

    /**
     * Copies only the label and note from the form. Every other field keeps what handleIntent put
     * there, so an inserted pin keeps the coordinates, time and scale from the intent extras.
     */
    protected void writeToPin(PinRecord pin)
    {
        TextView tv = (TextView)findViewById(R.id.labelText);
        pin.label = tv.getText().toString();

        tv = (TextView)findViewById(R.id.noteText);
        pin.note = tv.getText().toString();
    }

    protected void handleIntent(Intent intent)
    {
        final String action = intent.getAction();
        // Both flags are final so the save listener can later tell whether to add or modify the
        // pin.
        final boolean insert = action.equals(Intent.ACTION_INSERT);
        final boolean edit = action.equals(Intent.ACTION_EDIT);

        if(edit || insert)
        {
            // Insert and edit share the pin_edit layout; they differ only in where the pin comes
            // from and in the save call.
            setContentView(R.layout.pin_edit);
            if(insert)
            {
                pin = new PinRecord();
                pin.label = intent.getStringExtra(PARAM_LABEL);
                pin.note = intent.getStringExtra(PARAM_NOTE);
                // Missing numeric extras default to zero, the same as PinRecord's own defaults; id
                // stays at its initial -1 because insert never sets it.
                pin.time = intent.getLongExtra(PARAM_TIME, 0);
                pin.lon = intent.getDoubleExtra(PARAM_LON, 0.0);
                pin.lat = intent.getDoubleExtra(PARAM_LAT, 0.0);
                pin.scale = intent.getDoubleExtra(PARAM_SCALE, 0.0);
            }
            else
            {
                // A missing id extra becomes -1, which is passed to getPin unchanged.
                long id = intent.getLongExtra(PARAM_ID, -1);
                pin = db.getPin(id);
            }

            readFromPin(pin, false);

            Button save = (Button)findViewById(R.id.save);
            save.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The form is copied into pin before the save is tried, so after a failed save
                    // the pin already holds the edited text.
                    writeToPin(pin);
                    // A failed save is logged and the activity stays open, so the edits are kept.
                    try
                    {
                        if(insert)
                            db.addPin(pin);
                        else
                            db.modifyPin(pin);
                    }
                    catch(Exception e)
                    {
                        Log.e(LOGTAG, "could not save pin", e);
                        return;
                    }
                    // RESULT_OK tells the caller that a pin was stored, so a list that started
                    // this screen can reload.
                    setResult(RESULT_OK);
                    finish();
                }
            });

            Button cancel = (Button)findViewById(R.id.cancel);
            cancel.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
        }
        else if(action.equals(Intent.ACTION_VIEW))
        {
            // View mode uses its own layout and is the only mode that gets the options menu from
            // onCreateOptionsMenu.
            setContentView(R.layout.pin_view);
            long id = intent.getLongExtra(PARAM_ID, -1);
            pin = db.getPin(id);
            readFromPin(pin, true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Reached after the view menu's edit entry returns from a save. The pin is reloaded by its
        // id so the view shows the stored values, and RESULT_OK is set so this activity's own
        // caller also learns of the change.
        if (requestCode==REQUEST_MODIFY_PIN && resultCode==RESULT_OK)
        {
            setResult(RESULT_OK);
            pin = db.getPin(pin.id);
            readFromPin(pin, true);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        String action = getIntent().getAction();
        // Only view mode has this menu, and exactly one of the two routing entries stays visible:
        // guide_here when guidance is enabled, find_route otherwise.
        if(action.equals(Intent.ACTION_VIEW))
        {
            if(DroydMapActivity.GUIDANCE_ENABLED)
                menu.findItem(R.id.find_route).setVisible(false);
            else
                menu.findItem(R.id.guide_here).setVisible(false);
            return true;
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        String action = getIntent().getAction();

        // Edit and insert modes inflate no menu of their own and fall back to the default.
        if(action.equals(Intent.ACTION_VIEW))
        {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.pin_details, menu);
            return true;
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        switch(item.getItemId())
        {
            case R.id.edit:
                // Starts this same activity in edit mode with REQUEST_MODIFY_PIN, so its result
                // comes back to onActivityResult here.
                modifyPin(this, REQUEST_MODIFY_PIN, pin.id);
                break;

            case R.id.show_map:
                DroydMapActivity.showPointOnMap(this, pin.lon, pin.lat);
                break;

            case R.id.guide_here:
                DroydMapActivity.startGuidance(this, pin.label, pin.lon, pin.lat);
                break;

            case R.id.find_route:
                DroydMapActivity.startRoutePlaning(this, pin.label, pin.lon, pin.lat);
                break;

            case R.id.search_nearby:
                PlaceCategoryActivity.showNearPlaces(this, pin.lon, pin.lat);
                break;

            case R.id.remove:
            {
                // Nothing is removed until the user confirms. The Runnable then deletes the pin,
                // reports RESULT_OK and closes the screen, since there is nothing left to show.
                String mes = getString(R.string.remove_pin_confirm, pin.label);
                AndroidUtils.showConfirmationDialog(this, mes, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        db.removePin(pin.id);
                        PinDetailsActivity.this.setResult(RESULT_OK);
                        PinDetailsActivity.this.finish();
                    }
                });
            }
                break;

            default:
                return super.onMenuItemSelected(featureId, item);
        }
        return true;
    }

    /**
     * Starts insert mode and passes every field except id, category and icon as extras;
     * handleIntent reads them back in the new activity.
     */
    public static void addPin(Activity from, int request_code, PinRecord pin)
    {
        Intent intent = new Intent(from, PinDetailsActivity.class);
        intent.setAction(Intent.ACTION_INSERT);

        intent.putExtra(PinDetailsActivity.PARAM_LABEL, pin.label);
        intent.putExtra(PinDetailsActivity.PARAM_NOTE, pin.note);
        intent.putExtra(PinDetailsActivity.PARAM_TIME, pin.time);
        intent.putExtra(PinDetailsActivity.PARAM_LON, pin.lon);
        intent.putExtra(PinDetailsActivity.PARAM_LAT, pin.lat);
        intent.putExtra(PinDetailsActivity.PARAM_SCALE, pin.scale);

        from.startActivityForResult(intent, request_code);
    }

    /**
     * Starts edit mode for the stored pin with this id; the caller gets RESULT_OK after a
     * successful save and RESULT_CANCELED from the cancel button.
     */
    public static void modifyPin(Activity from, int request_code, long id)
    {
        Intent intent = new Intent(from, PinDetailsActivity.class);
        intent.setAction(Intent.ACTION_EDIT);
        intent.putExtra(PinDetailsActivity.PARAM_ID, id);
        from.startActivityForResult(intent, request_code);
    }

    /**
     * Starts view mode; RESULT_OK comes back if the pin was edited or removed from there.
     */
    public static void viewPin(Activity from, int request_code, long id)
    {
        Intent intent = new Intent(from, PinDetailsActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(PinDetailsActivity.PARAM_ID, id);
        from.startActivityForResult(intent, request_code);
    }
}
