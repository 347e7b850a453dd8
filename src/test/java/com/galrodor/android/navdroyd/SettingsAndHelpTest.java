/*
 * Robolectric tests that open the settings activity with three preference screens and the help
 * activity with HTML asset pages. They drive these activities as a user would, through row taps,
 * list-dialog item clicks, accessibility slider moves and dialog buttons. They then check what
 * reaches the default SharedPreferences and the screen. Each click is followed by idling the main
 * looper, so dialogs and callbacks posted by the click have run before the next step or assertion.
 */
package com.galrodor.android.navdroyd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galrodor.android.reporting.HelpActivity;
import com.galrodor.android.util.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndHelpTest
{
	/**
	 * Each call builds a fresh activity through create, start and resume, with the screens' XML
	 * resources passed as an int array extra; values stored by an earlier call are read back from
	 * the default preferences.
	 */
	static SettingsActivity openSettings()
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class);
		intent.putExtra(SettingsActivity.PREF_RES_IDS, new int[] { R.xml.settings_map, R.xml.settings_debug, R.xml.settings_map_provider });
		return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
	}

	/** Taps the preference's row in the settings list. */
	static void tap(SettingsActivity settings, String key)
	{
		// Rows are matched by identity against findPreference(key); if no row matches, nothing is
		// clicked and only the looper is idled.
		ListView list = settings.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == settings.findPreference(key))
				list.performItemClick(null, i, i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The three screens in one list; a list, a check box and a slider keep what was chosen. */
	@Test
	public void settingsShowEachScreenAndKeepValues()
	{
		SettingsActivity settings = openSettings();
		// Before any choice, the list preferences hold these starting values.
		assertEquals("road", ((ListPreference)settings.findPreference("KEY_MAP_STYLE")).getValue());
		assertEquals("OSM", ((ListPreference)settings.findPreference("mapProvider")).getValue());

		tap(settings, "mapProvider");
		// Item 1 is the second entry of the provider list dialog; the assertion further down
		// expects its stored value "TA".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Tapping the check box row flips it from unchecked to checked, as the boolean assertion
		// below expects.
		tap(settings, "KEY_MAP_TERRAIN");
		// Fraction 1 moves the slider to getMax() and OK stores it, which the test expects to read
		// back as 3.0f.
		slide(settings, "render.detail", 1, DialogInterface.BUTTON_POSITIVE);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
		assertEquals("TA", prefs.getString("mapProvider", null));
		assertTrue(prefs.getBoolean("KEY_MAP_TERRAIN", false));
		assertEquals(3.0f, prefs.getFloat("render.detail", 0), 1e-6);
		// a slider closed with cancel keeps the stored value
		slide(settings, "render.detail", 0, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(3.0f, prefs.getFloat("render.detail", 0), 1e-6);

		// A second activity built from scratch must show the choices persisted by the first.
		SettingsActivity again = openSettings();
		assertEquals("TA", ((ListPreference)again.findPreference("mapProvider")).getValue());
		assertTrue(((CheckBoxPreference)again.findPreference("KEY_MAP_TERRAIN")).isChecked());
	}

	/** Opens the slider's dialog, moves it as a user would to the given fraction and closes it with the button. */
	static void slide(SettingsActivity settings, String key, int fraction, int button)
	{
		tap(settings, key);
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		SeekBar slider = findSeekBar(dialog.getWindow().getDecorView());
		Bundle progress = new Bundle();
		progress.putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, fraction * slider.getMax());
		// The set-progress accessibility action goes through the seek bar's user path; false, for
		// example from a bar that rejects the action, fails the test here.
		assertTrue(slider.performAccessibilityAction(android.R.id.accessibilityActionSetProgress, progress));
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Depth-first search in child order, returning the first SeekBar met, or null when a leaf or a
	 * whole subtree holds none.
	 */
	static SeekBar findSeekBar(View view)
	{
		if (view instanceof SeekBar)
			return (SeekBar)view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++)
			if (findSeekBar(((ViewGroup)view).getChildAt(i)) != null)
				return findSeekBar(((ViewGroup)view).getChildAt(i));
		return null;
	}

	/** The five help pages as an activity, and one as a dialog that closes its activity. */
	@Test
	public void helpShowsPagesAsActivityAndDialog()
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelpActivity.class);
		intent.putExtra(HelpActivity.PARAM_TITLE, "Help");
		// Five pages in one activity; the loop below expects each page's heading somewhere in the
		// single help text view.
		intent.putExtra(HelpActivity.PARAM_ASSETS, new String[] { "short_manual.html", "recent_changes.html", "info.html", "license_eula.html", "license_osm.html" });
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
		assertEquals("Help", help.getTitle().toString());
		String text = ((TextView)help.findViewById(R.id.help_text)).getText().toString();
		for (String heading : new String[] { "Short manual", "Recent changes", "NavDroyd", "End user licence", "Map data" })
			assertTrue(heading, text.contains(heading));

		// The same intent keeps its "Help" title extra; the style switches to dialog and the asset
		// list is replaced by a single page.
		intent.putExtra(HelpActivity.PARAM_STYLE, HelpActivity.STYLE_DIALOG);
		intent.putExtra(HelpActivity.PARAM_ASSETS, new String[] { "recent_changes.html" });
		HelpActivity dialogStyle = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Help", shadowOf(dialog).getTitle().toString());
		// The dialog's content view is a ScrollView whose first child is the page's text.
		TextView page = (TextView)((ScrollView)shadowOf(dialog).getView()).getChildAt(0);
		assertTrue(page.getText().toString().startsWith("Recent changes"));
		// The positive button must both close the dialog and finish the activity behind it.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dialogStyle.isFinishing());
	}
}
