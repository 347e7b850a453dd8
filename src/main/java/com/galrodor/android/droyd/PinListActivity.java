/*
 * Lists stored pins by label from a PinDatabase cursor, and the launching action decides what a
 * tap does. In view mode a tap opens the pin's details; in pick mode it returns the pin's id to
 * the caller. In either mode a long press opens a menu of actions for that pin, built in
 * openPinMenu. When a pin is edited or removed from here, the cursor is requeried so the list
 * shows the change, and RESULT_OK is set for the caller. The cursor is opened in onCreate and
 * closed in onDestroy.
 */
package com.galrodor.android.droyd;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.galrodor.android.navdroyd.R;
import com.galrodor.android.util.AndroidUtils;
import com.galrodor.android.util.ListDialogBuilder;

public class PinListActivity extends Activity
{
    /**
     * Result extra key that holds the picked pin's row id in pick mode.
     */
    public static final String RESULT_ID = "id";

    /**
     * Request code for the details and edit screens launched from here; a RESULT_OK reply to it
     * makes onActivityResult reload the list.
     */
    private static final int REQUEST_MODIFY_PIN = 1;

    PinDatabase db;
    /**
     * Backs the adapter and is requeried after each change; it is closed in onDestroy.
     */
    Cursor cursor = null;
    CursorAdapter adapter = null;
    ListView listView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fullscreen_list);
        listView = (ListView)findViewById(R.id.list);

        DroydApplication app = (DroydApplication)getApplication();
        db = app.getPinDatabase();
        // If the database returns no cursor, the list stays empty and no tap handlers are
        // attached, because handleIntent is then skipped.
        cursor = db.getCursor(true, new String[]{"label"});
        if(cursor!=null)
        {
            // Binds the label column to the row's text view. The row ids that CursorAdapter
            // reports for taps are what the handlers below pass on as pin ids.
            adapter = new SimpleCursorAdapter(this, R.layout.simple_row, cursor,
                    new String[]{"label"}, new int[]{R.id.text});
            listView.setAdapter(adapter);

            Intent intent = getIntent();
            if(intent!=null)
                handleIntent(intent);
        }
    }

    @Override
    protected void onDestroy()
    {
        // The cursor is null here when the database gave none.
        if(cursor!=null)
            cursor.close();
        super.onDestroy();
    }

    protected void handleIntent(Intent intent)
    {
        String action = intent.getAction();
        // In each handler the id argument is the adapter's row id for the tapped entry.
        if(action.equals(Intent.ACTION_VIEW))
        {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long id)
                {
                    PinDetailsActivity.viewPin(PinListActivity.this, REQUEST_MODIFY_PIN, id);
                }
            });
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
            {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long id)
                {
                    openPinMenu(id);
                    // Returning true consumes the long press, so the plain tap handler does not
                    // also fire.
                    return true;
                }
            });
        }
        else if(action.equals(Intent.ACTION_PICK))
        {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long id)
                {
                    // The picked id goes back under RESULT_ID, and the list closes.
                    Intent i2 = new Intent();
                    i2.putExtra(RESULT_ID, id);
                    setResult(RESULT_OK, i2);
                    finish();
                }
            });
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
            {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long id)
                {
                    openPinMenu(id);
                    return true;
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode==REQUEST_MODIFY_PIN && resultCode==RESULT_OK)
        {
            // Reloads the list after a details or edit screen saved or removed a pin, and passes
            // RESULT_OK up so the caller can refresh as well.
            cursor.requery();
            setResult(RESULT_OK);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void openPinMenu(final long id)
    {
        // The pin is loaded once when the menu opens, and the entries below use this snapshot's
        // label and coordinates.
        final PinRecord pin = db.getPin(id);
        ListDialogBuilder ldb = new ListDialogBuilder(this);
        ldb.setTitle(pin.label);

        // Only pick mode gets a details entry, because in view mode a plain tap already opens the
        // details.
        if(getIntent().getAction().equals(Intent.ACTION_PICK))
        {
            ldb.addEntry(R.string.pin_details, new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    PinDetailsActivity.viewPin(PinListActivity.this, REQUEST_MODIFY_PIN, id);
                }
            });
        }

        ldb.addEntry(R.string.show_map, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                DroydMapActivity.showPointOnMap(
                        PinListActivity.this, pin.lon, pin.lat);
            }
        });

        // Same rule as the details screen menu: guide here when guidance is enabled, find route
        // otherwise.
        if(DroydMapActivity.GUIDANCE_ENABLED)
            ldb.addEntry(R.string.map_menu_guide_here, new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    DroydMapActivity.startGuidance(
                            PinListActivity.this, pin.label, pin.lon, pin.lat);
                }
            });
        else
            ldb.addEntry(R.string.map_menu_find_route, new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    DroydMapActivity.startRoutePlaning(
                            PinListActivity.this, pin.label, pin.lon, pin.lat);
                }
            });

        ldb.addEntry(R.string.map_menu_search_nearby, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                PlaceCategoryActivity.showNearPlaces(PinListActivity.this, pin.lon, pin.lat);
            }
        });

        ldb.addEntry(R.string.edit_pin, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                PinDetailsActivity.modifyPin(PinListActivity.this, REQUEST_MODIFY_PIN, id);
            }
        });

        ldb.addEntry(R.string.remove_pin, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String mes = getString(R.string.remove_pin_confirm, pin.label);
                // After the user confirms, the pin is removed and the list is requeried at once.
                // The list stays open, with RESULT_OK set for the caller.
                AndroidUtils.showConfirmationDialog(
                        PinListActivity.this, mes, new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                db.removePin(id);
                                cursor.requery();
                                setResult(RESULT_OK);
                            }
                        });
            }
        });

        ldb.create().show();
    }

    /**
     * Opens the list in view mode, where a tap shows a pin's details.
     */
    public static void showPinList(Activity from, int request_code)
    {
        Intent intent = new Intent(from, PinListActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        from.startActivityForResult(intent, request_code);
    }

    /**
     * Opens the list in pick mode; on a tap the caller gets RESULT_OK with the pin id under
     * RESULT_ID.
     */
    public static void pickPin(Activity from, int request_code)
    {
        Intent intent = new Intent(from, PinListActivity.class);
        intent.setAction(Intent.ACTION_PICK);
        from.startActivityForResult(intent, request_code);
    }
}
