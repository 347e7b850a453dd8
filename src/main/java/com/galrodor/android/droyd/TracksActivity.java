/*
 * Opened through showTracks, which puts the folder's absolute path in the intent. onCreate builds
 * the list once from that folder, and a tap on a row opens the offset dialog for that file. Only
 * the dialog's OK button sets the result and closes the activity. Cancel just closes the dialog,
 * so the user can pick again.
 */
package com.galrodor.android.droyd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.galrodor.android.navdroyd.R;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

/**
 * Lists the GPX logs of a folder. A tap asks for a start offset in seconds, then returns the
 * log's path in the "file" extra and the offset in the "startOffset" extra.
 */
public class TracksActivity extends Activity
{
    public static final String PARAM_DIR = "dir";
    public static final String RESULT_FILE = "file";
    public static final String RESULT_START_OFFSET = "startOffset";

    /**
     * The caller gets the chosen file back in onActivityResult under the same requestCode.
     */
    public static void showTracks(Activity from, File gpxDir, int requestCode)
    {
        Intent intent = new Intent(from, TracksActivity.class);
        intent.putExtra(PARAM_DIR, gpxDir.getAbsolutePath());
        from.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle(R.string.map_menu_tracks);
        setContentView(R.layout.fullscreen_list);

        // PARAM_DIR must be set, as showTracks does; new File(null) would throw a
        // NullPointerException.
        final File dir = new File(getIntent().getStringExtra(PARAM_DIR));
        // a folder that does not exist yet has no logs
        String[] names = dir.list();
        final Vector<String> tracks = new Vector<String>();
        if (names != null)
        {
            // Names are sorted before filtering, so the rows come out in String order, which is
            // case-sensitive ("B.gpx" before "a.gpx"). The ".gpx" test is case-sensitive too, so
            // "trip.GPX" is left out.
            Arrays.sort(names);
            for (String name : names)
                if (name.endsWith(".gpx"))
                    tracks.add(name);
        }

        ListView listView = (ListView)findViewById(R.id.list);
        // The adapter shows the same vector the click listener reads, so a row position is an
        // index into tracks.
        listView.setAdapter(new ArrayAdapter<String>(this, R.layout.simple_row, R.id.text, tracks));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id)
            {
                askStartOffset(new File(dir, tracks.get(i)));
            }
        });
    }

    protected void askStartOffset(final File file)
    {
        // The track_start_offset layout's root must be an EditText. It is inflated without a
        // parent because the dialog hosts it.
        final EditText offsetText = (EditText)getLayoutInflater().inflate(R.layout.track_start_offset, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(file.getName());
        builder.setView(offsetText);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // an empty or unreadable offset starts at the beginning
                int startOffset = 0;
                try
                {
                    // The text is trimmed before parsing, so " 90 " gives 90 and "-5" gives -5.
                    // "1.5" or "" throws, and the offset stays 0.
                    startOffset = Integer.parseInt(offsetText.getText().toString().trim());
                }
                catch (NumberFormatException e)
                {
                }
                Intent result = new Intent();
                result.putExtra(RESULT_FILE, file.getAbsolutePath());
                result.putExtra(RESULT_START_OFFSET, startOffset);
                setResult(RESULT_OK, result);
                finish();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }
}
