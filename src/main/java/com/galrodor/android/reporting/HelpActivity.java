package com.galrodor.android.reporting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.util.Log;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galrodor.android.navdroyd.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Shows HTML help built from assets under help/<language>, either full-screen or as a dialog over
 * a translucent activity.
 */
public class HelpActivity extends Activity {

    public static final String PARAM_TITLE = "title";

    public static final String PARAM_STYLE = "style";
    public static final int STYLE_ACTIVITY = 1;
    public static final int STYLE_DIALOG = 2;

    public static final String PARAM_ASSETS = "assets";

    /* Root assets help folder */
    private static final String ASSET_FOLDER = "help";

    /* Root assets help folder (fallback) */
    private static final String ASSET_FOLDER_FALLBACK = ASSET_FOLDER + "/en";

    /* Class tag, default for log */
    private static final String CLASSTAG = HelpActivity.class.getSimpleName();

    /* Dialog id */
    private static final int DIALOG_ID = 1;

    /**
     * Shows the help either as a dialog or as a content view, depending on
     * the requested style.
     * 
     * @param savedInstanceState
     *            State if the activity is resumed instead of being created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();

        // A missing style extra means activity style.
        int style = intent.getIntExtra(PARAM_STYLE, STYLE_ACTIVITY);

        if (style == STYLE_DIALOG) {
            // The theme is set before super.onCreate and before any view exists, so it takes
            // effect; in this style the activity shows nothing but the dialog.
            setTheme(android.R.style.Theme_Translucent_NoTitleBar);
            super.onCreate(savedInstanceState);
            showDialog(DIALOG_ID);
        } else {
            // Set title
            String title = intent.getStringExtra(PARAM_TITLE);
            // The title is applied only when given; otherwise the activity keeps its default
            // label.
            if (title != null) {
                setTitle(title);
            }
            super.onCreate(savedInstanceState);

            setContentView(R.layout.help);

            // The assets extra is required, since loadAssets reads its length.
            String[] assets = intent.getStringArrayExtra(PARAM_ASSETS);

            TextView text = (TextView) findViewById(R.id.help_text);
            text.setText(loadAssets(assets));
        }
    }

    /**
     * Creates an dialog
     * 
     * @param id
     *            Dialog id
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        if (id == DIALOG_ID) {
            // Build help dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            Intent intent = getIntent();
            builder.setTitle(intent.getStringExtra(PARAM_TITLE));

            // Load assets
            String[] assets = intent.getStringArrayExtra(PARAM_ASSETS);

            TextView text = new TextView(this);
            text.setText(loadAssets(assets));
            text.setPadding(5, 5, 5, 5);

            // Convert email and url addresses to tappable link objects
            text.setAutoLinkMask(Linkify.ALL);
            ScrollView scroll = new ScrollView(this);
            scroll.addView(text);
            builder.setView(scroll);

            // Set close button for dialog
            builder.setCancelable(true);
            // Both the close button and cancel finish the activity, so no empty translucent
            // activity is left behind.
            builder.setPositiveButton(R.string.close,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });

            dialog = builder.create();
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Loads a resource from assets.
     * 
     * @return content of the asset or null if not available
     */
    private String loadAsset(String filename) {

        String resultFileName;
        String result = null;

        try {
            resultFileName = getAssetFilename(filename);

            if (resultFileName != null) {
                Log.d(CLASSTAG, "Loading File: " + resultFileName);
                InputStream input = getAssets().open(resultFileName);

                // The whole asset is read into one buffer sized by available() and decoded as
                // UTF-8.
                int size = input.available();
                byte[] buffer = new byte[size];

                input.read(buffer);
                input.close();
                result = new String(buffer, "utf-8");

            } else {
                Log.d(CLASSTAG, "File not found " + resultFileName);
            }
        } catch (IOException e) {
            Log.e(CLASSTAG, "Error: ", e);
        }
        return result;
    }

    /**
     * Loads all assets specified by list
     * 
     * @param list
     *            Raw filenames of the assets
     * @return Combined assets as HTML text
     */
    private CharSequence loadAssets(String[] list) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < list.length; i++) {
            String result = loadAsset(list[i]);
            if (result != null) {
                buffer.append(result);
            }
        }
        // The parts are joined first and parsed as HTML once. Missing assets are skipped, so an
        // empty or all-missing list gives empty text.
        return Html.fromHtml(buffer.toString());
    }

    /**
     * Creates an asset filename
     * 
     * @param filename
     *            Raw filename
     * @return Complete asset filename or null if not found
     * @throws IOException
     */
    private String getAssetFilename(String filename) throws IOException {

        String result = null;

        // Only the language code is used; the country part of the locale is ignored.
        Locale locale = getResources().getConfiguration().locale;
        String isoCode = locale.getLanguage();
        String[] dirList = getAssets().list(ASSET_FOLDER);

        // The language folder is used only if it holds this file. Otherwise this file alone falls
        // back to help/en, so one help screen can mix languages.
        boolean isCurrentLangAvailable = arrayContains(isoCode, dirList);
        if (isCurrentLangAvailable) {
            String[] fileList = getAssets().list(ASSET_FOLDER + "/" + isoCode);
            boolean isCurrentFileAvailable = arrayContains(filename, fileList);
            if (isCurrentFileAvailable) {
                result = ASSET_FOLDER + "/" + isoCode + "/" + filename;
            }
        }
        if (result == null) {
            // If files for current language are not available
            // load english version
            String[] fileList = getAssets().list(ASSET_FOLDER_FALLBACK);
            boolean isCurrentFileAvailable = arrayContains(filename, fileList);
            if (isCurrentFileAvailable) {
                result = ASSET_FOLDER_FALLBACK + "/" + filename;
            }
        }
        // Null if the file is in neither the language folder nor the fallback folder.
        return result;
    }

    /**
     * Checks if an array contains an item
     * @param toCheck
     * @param array
     * @return true if the item is in the array
     */
    boolean arrayContains(String toCheck, String[] array) {
        boolean isAvailable = false;
        for (int i = 0; i < array.length; i++) {
            // This is an exact, case-sensitive match.
            if (array[i].compareTo(toCheck) == 0) {
                isAvailable = true;
                break;
            }
        }
        return isAvailable;
    }

    /**
     * Starts the Help Activity as ACTIVITY
     * 
     * @param activity
     *            Calling activity
     * @param title
     *            Title to display
     * @param assets
     *            List of assets to load
     */
    public static void showHelp(Activity activity, String title, String[] assets) {
        // Without a style, the help opens as a full activity.
        showHelp(activity, title, assets, STYLE_ACTIVITY);
    }

    /**
     * Starts the Help Activity as ACTIVITY or DIALOG
     * 
     * @param activity
     *            Calling activity
     * @param title
     *            Title to display
     * @param assets
     *            List of assets to load
     * @param style
     *            the style type {@link HelpActivity#STYLE_ACTIVITY}
     */
    public static void showHelp(Activity activity, String title,
        String[] assets, int style) {
        Intent sintent = new Intent(activity, HelpActivity.class);
        sintent.putExtra(HelpActivity.PARAM_TITLE, title);
        sintent.putExtra(HelpActivity.PARAM_ASSETS, assets);
        sintent.putExtra(HelpActivity.PARAM_STYLE, style);
        activity.startActivity(sintent);
    }
}
