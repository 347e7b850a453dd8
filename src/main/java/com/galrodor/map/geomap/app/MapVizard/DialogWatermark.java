/*
 * Runs a watermark check over every feature of the map shown in a MapPanel and reports the result
 * in a message box. open() calls testFeatures(), which fills the shared fields message and
 * watermark_found that open() then reads to pick the icon and text.
 */
package com.galrodor.map.geomap.app.MapVizard;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureEnumeration;
import com.galrodor.map.geomap.feature.watermark.Watermark;
import com.galrodor.map.geomap.layout.street.StreetMapRenderable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * The result fields are set only by testFeatures(), so message stays null until that has run.
 */
public class DialogWatermark
	{
	MapPanel		map_panel	= null;
	Shell			parent		= null;
	String			message		= null;
	boolean			watermark_found = false;

	public DialogWatermark(Shell parent, MapPanel map_panel)
		{
		this.parent	= parent;
		this.map_panel	= map_panel;
		}

	public void open()
		{
		testFeatures();
		int style = watermark_found ? SWT.ICON_WARNING : SWT.ICON_INFORMATION;
		MessageBox dialog = new MessageBox(parent, style | SWT.OK);
		dialog.setText("Watermark Check");
		dialog.setMessage(message);
		dialog.open();
		}

	/**
	 * Pulls features until nextFeature() returns null, using the sign of checkWatermark as a
	 * three-way result.
	 */
	public void testFeatures()
		{
		Watermark watermark = new Watermark();

		StreetMapRenderable renderable = map_panel.getMapRenderable();

		FeatureEnumeration features = renderable.getFeatures();
		int feature_counter = 0;
		int checked_counter = 0;
		int matched_counter = 0;

		while(true)
			{
			Feature feature = features.nextFeature();
			if( feature == null )
				break;
			feature_counter++;

			int match = watermark.checkWatermark(feature);
			// A negative result means the feature could not be checked, so it counts toward
			// feature_counter only; zero means checked without a match.
			if( match >= 0 )
				{
				checked_counter++;
				if( match > 0 )
					matched_counter++;
				}
			}

		// Integer percentage of checked features that matched, left at 0 when nothing was
		// checkable so the division cannot fail; e.g. 9 of 10 gives 90.
		int match_percetage = 0;
		if( checked_counter > 0 )
			match_percetage = matched_counter * 100 / checked_counter;
		message = "checked " + checked_counter + " of " + feature_counter + " features\nfound " + matched_counter + " water marks (" + match_percetage + "%)\n";
		// Strictly above 80: exactly 80% still shows the information icon instead of the warning.
		watermark_found = (match_percetage > 80);
		}

	}
