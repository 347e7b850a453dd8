/*
 * Builds a vertical column of SWT debug buttons and checkboxes whose listeners act on the MapPanel
 * passed to setMapPanel. Every listener dereferences map_panel, so it must be set before any
 * control is used. Plain buttons trigger repaints, reloads and memory clears, or print statistics,
 * the visible region and nearby features or addresses to the console. Checkboxes switch loading,
 * animation, repainting and rendering on or off. Their initial check states are only shown and
 * reach the map the first time the user clicks them. The Rendering toggle keeps the replaced
 * engine so it can be put back.
 */
package com.galrodor.map.geomap.app.MapVizard;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.vicinity.NearestFeatureRecord;
import com.galrodor.map.geomap.feature.vicinity.NearestFeatureTool;
import com.galrodor.map.geomap.feature.vicinity.VicinityFeatureEnumeration;
import com.galrodor.map.geomap.feature.vicinity.WGS84VicinityMeasure;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.BoundingRegion;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.gui.OnPostalAddressListener;
import com.galrodor.map.geomap.gui.PostalAddress;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.debug.RenderEngineEmpty;
import com.galrodor.map.geomap.util.holder.DoubleHolder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class DebugPanel {

	MapPanel		map_panel = null;
	Composite		composite = null;
	/**
	 * Engine that was active when Rendering was last unchecked. It is null until the first
	 * uncheck, and it is reinstalled when the box is checked again.
	 */
	RenderEngine	original_engine = null;
	/**
	 * Single substitute engine, installed while Rendering is unchecked and reused on every
	 * uncheck.
	 */
	RenderEngine	empty_engine = new RenderEngineEmpty();
	
	DoublePoint		route_start = null;
	DoublePoint		route_goal = null;
	
	public DebugPanel(Composite parent, int style) {
		initComponents(parent, style);
	}
	
	public void setMapPanel(MapPanel new_map_panel) {
		this.map_panel = new_map_panel;
	}
	
	public Composite getComposite() {
		return composite;
	}
	
	public void initComponents(Composite parent, int style) {
		composite = new Composite(parent, style);
		// Controls stack top to bottom in creation order, with 5-pixel top and left margins.
		RowLayout layout = new RowLayout(SWT.VERTICAL);
		layout.marginTop = 5;
		layout.marginLeft = 5;
		composite.setLayout(layout);
		
		Button button = new Button(composite, SWT.NONE);
		button.setText("Repaint");
		button.addSelectionListener(new SelectionAdapter() {
	        public void widgetSelected(SelectionEvent e) {
	        	// Repaint only requests a map update; it does not reload or clear anything.
	        	map_panel.getMapComponent().requestMapUpdate();
	        }
		});
		
		Button button2 = new Button(composite, SWT.NONE);
		button2.setText("Dump Statistics");
		button2.addSelectionListener(new SelectionAdapter() {
	        public void widgetSelected(SelectionEvent e) {
	        	// The statistics text comes from the map component and is printed between marker
	        	// lines so it stands out in the console.
	        	String s = map_panel.getMapComponent().getStatisticString();
	        	System.out.println("=========== Statistics =============");
	        	System.out.println(s);
	        	System.out.println("=========== End of Statistics =============");
	        }
		});

		Button button7 = new Button(composite, SWT.NONE);
		button7.setText("Dump Region");
		button7.addSelectionListener(new SelectionAdapter() {
	        public void widgetSelected(SelectionEvent e) {
	        	// Prints each source bounding box of the current transformation as a closed ring.
	        	// The output is a 1-based index, the corners (x,y), (x+dx,y), (x+dx,y+dy),
	        	// (x,y+dy), the first corner again, then END. A final END closes the list. For
	        	// example, x=10, y=20, dx=2, dy=3 prints 10 20, 12 20, 12 23, 10 23, 10 20.
	        	DrawPointTransformation	transform = map_panel.getMapComponent().getMapRenderable().getTransformation();
	        	BoundingRegion	region = transform.getSourceBoundingBoxes();
	        	int		region_num = region.getBoundingBoxNum();
	        	
	        	System.out.println("=========== Region =============");
	        	System.out.println("Test region (created by MapVizard)");
	        	for (int rco = 0; rco < region_num; rco++) {
	        		System.out.println(rco + 1);
	        		BoundingBox bb = region.getBoundingBoxAt(rco);
	        		System.out.println("   " + bb.x + "  " + bb.y);
	        		System.out.println("   " + (bb.x + bb.dx) + "  " + bb.y);
	        		System.out.println("   " + (bb.x + bb.dx) + "  " + (bb.y + bb.dy));
	        		System.out.println("   " + (bb.x) + "  " + (bb.y + bb.dy));
	        		System.out.println("   " + bb.x + "  " + bb.y);
	        		System.out.println("END");
	        	}
	        	System.out.println("END");
	        	System.out.println("=========== End of Region =============");
	        }
		});
		
		Button button3 = new Button(composite, SWT.CHECK);
		button3.setSelection(true);
		button3.setText("Autoload");
		button3.addSelectionListener(new SelectionAdapter() {
	        public void widgetSelected(SelectionEvent e) {
	        	// One checkbox drives two switches at once: the renderable's automatic loading and
	        	// the navigator's loading, so the two stay in step.
	        	boolean enabled = ((Button) e.widget).getSelection();
	        	map_panel.getMapRenderable().enableAutoLoad(enabled);
	        	map_panel.getMapNavigator().enableLoading(enabled);
	        }
		});
		
		Button button6 = new Button(composite, SWT.CHECK);
		button6.setSelection(false);
		button6.setText("Skip loaded features");
		button6.addSelectionListener(new SelectionAdapter() {
	        public void widgetSelected(SelectionEvent e) {
	        	boolean enabled = ((Button) e.widget).getSelection();
	        	// The choice is handed to the feature database as is.
	        	map_panel.getFeatureDatabase().enableSkipAddedFeatures(enabled);
	        }
		});

		Button button4 = new Button(composite, SWT.CHECK);
		button4.setSelection(true);
		button4.setText("Animation");
		button4.addSelectionListener(new SelectionAdapter() {
	        public void widgetSelected(SelectionEvent e) {
	        	boolean enabled = ((Button) e.widget).getSelection();
	        	// Only the navigator's animation flag changes.
	        	map_panel.getMapNavigator().enableAnimation(enabled);
	        }
		});
		
		Button button8 = new Button(composite, SWT.CHECK);
		button8.setSelection(true);
		button8.setText("Repaint on Load");
		button8.addSelectionListener(new SelectionAdapter() {
	        public void widgetSelected(SelectionEvent e) {
	        	boolean enabled = ((Button) e.widget).getSelection();
	        	// Controls whether the renderable repaints after loading.
	        	map_panel.getMapRenderable().enableRepaintOnLoad(enabled);
	        }
		});
		
		Button button9 = new Button(composite, SWT.CHECK);
		button9.setSelection(true);
		button9.setText("Tiled Loading");
		button9.addSelectionListener(new SelectionAdapter() {
	        public void widgetSelected(SelectionEvent e) {
	        	boolean enabled = ((Button) e.widget).getSelection();
	        	// The checkbox state is passed straight to the feature database's tiled-loading
	        	// switch.
	        	map_panel.getFeatureDatabase().enableTiledLoading(enabled);
	        }
		});
		
		Button button10 = new Button(composite, SWT.CHECK);
		button10.setSelection(true);
		button10.setText("Rendering");
		button10.addSelectionListener(new SelectionAdapter() {
	        public void widgetSelected(SelectionEvent e) {
	        	boolean enabled = ((Button) e.widget).getSelection();
	        	// Unchecking saves the current engine before installing the empty one. Checking
	        	// restores the saved engine only if one exists, so checking before any uncheck
	        	// leaves the engine as it is.
	        	if (enabled) {
	        		if (original_engine != null)
	        			map_panel.getMapComponent().setRenderEngine(original_engine);
	        	} else {
	        		original_engine = map_panel.getMapComponent().getRenderEngine();
	        		map_panel.getMapComponent().setRenderEngine(empty_engine);
	        	}
	        }
		});
		
		Button button32 = new Button(composite, SWT.NONE);
		button32.setText("Clear Invisible");
		button32.addSelectionListener(new SelectionAdapter() {
	        public void widgetSelected(SelectionEvent e) {
	        	// Clear Invisible passes the current transformation to clearMemory, while Clear
	        	// All calls it with no argument. Both request a map update right after clearing.
	        	DrawPointTransformation	transform = map_panel.getMapComponent().getMapRenderable().getTransformation();
	        	map_panel.getMapComponent().getMapRenderable().clearMemory(transform);
	        	map_panel.getMapComponent().requestMapUpdate();
	        }
		});
		
		Button button33 = new Button(composite, SWT.NONE);
		button33.setText("Clear All");
		button33.addSelectionListener(new SelectionAdapter() {
	        public void widgetSelected(SelectionEvent e) {
	        	map_panel.getMapComponent().getMapRenderable().clearMemory();
	        	map_panel.getMapComponent().requestMapUpdate();
	        }
		});

		Button button34 = new Button(composite, SWT.NONE);
		button34.setText("Reload");
		button34.addSelectionListener(new SelectionAdapter() {
	        public void widgetSelected(SelectionEvent e) {
	        	// Reload only requests loading from the map component; memory is not cleared
	        	// first.
	        	map_panel.getMapComponent().requestLoading();
	        }
		});
		
		Button button13 = new Button(composite, SWT.NONE);
		button13.setText("Vicinity");
		button13.addSelectionListener(new SelectionAdapter() {
	        public void widgetSelected(SelectionEvent e) {
	        	// Each nextFeature call writes that feature's measure from the map center p into
	        	// the holder. Up to ten features are printed, and fewer if the enumeration returns
	        	// null first.
	        	DoubleHolder	measure = new DoubleHolder();
	        	DoublePoint	p = map_panel.getMapNavigator().getTransformation().getPosition();
	        	
	        	// Codes that select which features are searched. The Address by Vicinity list is
	        	// the same list without its first entry.
	        	String[] ts = { "23150411", "31011010", "31011020", "31011030", "31011040", "31011050", "31011060",
	        			"31011070", "31011080", "31011090", "31011100","31011110" };
	        	
	        	VicinityFeatureEnumeration fenum = map_panel.getFeatureDatabase().loadFeaturesInVicinity(ts, new WGS84VicinityMeasure(p.x, p.y));
	        	for (int i = 0; i < 10; i++) {
	            	Feature feat = fenum.nextFeature(measure);
	            	if (feat == null)
	            		break;
	            	System.out.println("MEASURE " + measure.value);
	            	System.out.println(feat);
	            }
	        }
		});
		
		Button button17 = new Button(composite, SWT.NONE);
		button17.setText("Address by Vicinity");
		button17.addSelectionListener(new SelectionAdapter() {
	        public void widgetSelected(SelectionEvent e) {
	        	DoubleHolder	measure = new DoubleHolder();
	        	DoublePoint	p = map_panel.getMapNavigator().getTransformation().getPosition();
	        	
	        	String[] ts = { "31011010", "31011020", "31011030", "31011040", "31011050", "31011060",
	        			"31011070", "31011080", "31011090", "31011100", "31011110" };
	        	
	        	VicinityFeatureEnumeration fenum = map_panel.getFeatureDatabase().loadFeaturesInVicinity(ts, new WGS84VicinityMeasure(p.x, p.y));
            	// Only the first feature returned is used; nothing is printed if the enumeration
            	// yields none.
            	Feature feat = fenum.nextFeature(measure);
            	if (feat != null) {
            		// Address parts are read by property name. A missing part is null and is left
            		// out of the text below.
            		Object	sname = feat.properties.getProperty("Strassenname");
            		Object	hnr = feat.properties.getProperty("Strassennummer");
            		Object	country = feat.properties.getProperty("Staat");
            		Object	state = feat.properties.getProperty("Land");
            		Object	subd = feat.properties.getProperty("Landkreis");
            		Object	township = feat.properties.getProperty("Gemeinde");
            		Object	city = feat.properties.getProperty("Bebautes Gebiet");
            		Object	postcode = feat.properties.getProperty("Postleitzahl");
            		
            		// drop names that repeat a larger administrative unit
            		if (township != null)
            			if (township.equals(subd))
            				township = null;
            		// A city equal to subd or to township is dropped. Because township was cleared
            		// first, values that are all "X" leave only subd.
            		if (city != null) {
            			if (city.equals(subd))
            				city = null;
            			if (city != null && city.equals(township))
            				city = null;
            		}
            		String	desc = "";
            		// The text starts with the measure as whole metres, truncated by the cast
            		// (12.9 becomes 12), so each later part is normally added after ", ". For
            		// example, street S, number 4 and postcode P give "12m, S (4), P".
            		desc += (int)measure.value + "m";
            		if (sname != null) {
            			if (!desc.endsWith(", "))
            				desc += ", ";
            			desc += sname;
            		}
            		// A house number goes in parentheses after the street name, or stands as a
            		// separate part when there is no street name.
            		if (hnr != null) {
            			if (sname != null)
            				desc += " (" + hnr + ")";
            			else {
            				if (!desc.endsWith(", "))
                				desc += ", ";
            				desc += hnr;
            			}
            		}
            		if (postcode != null) {
            			if (!desc.endsWith(", "))
            				desc += ", ";
            			desc += postcode;
            		}
            		if (city != null) {
            			if (!desc.endsWith(", "))
            				desc += ", ";
            			desc += city;
            		}
            		if (township != null) {
            			if (!desc.endsWith(", "))
            				desc += ", ";
            			desc += township;
            		}
            		if (subd != null) {
            			if (!desc.endsWith(", "))
            				desc += ", ";
            			desc += subd;
            		}
            		if (state != null) {
            			if (!desc.endsWith(", "))
            				desc += ", ";
            			desc += state;
            		}
            		if (country != null) {
            			if (!desc.endsWith(", "))
            				desc += ", ";
            			desc += country;
            		}

            		// print, not println, so no newline follows the address.
            		System.out.print("Address:" + desc);
            	}
	        }
		});
		
		Button button18 = new Button(composite, SWT.NONE);
		button18.setText("Address by Vicinity (2)");
		button18.addSelectionListener(new SelectionAdapter() {
	        public void widgetSelected(SelectionEvent e) {
	        	DoublePoint	center = map_panel.getMapNavigator().getTransformation().getPosition();
	        	// The result comes back through the listener, which prints the address, or a
	        	// not-found message when it receives null.
	        	map_panel.getMapComponent().findAddress(center.x, center.y, new OnPostalAddressListener() {
					@Override
					public void onPostalAddress(PostalAddress address) {
						if (address != null)
							System.out.println(address.toString());
						else
							System.out.println("no address found.");
					}
				});
	        }
		});
		
		Button button19 = new Button(composite, SWT.NONE);
		button19.setText("Address");
		button19.addSelectionListener(new SelectionAdapter() {
	        public void widgetSelected(SelectionEvent e) {
	        	DoublePoint	p = map_panel.getMapNavigator().getTransformation().getPosition();
	        	
	        	NearestFeatureRecord[]	recs;
	        	// Each record holds its type codes and an integer. After the search, its
	        	// result_num, feature and distance fields hold that record's matches.
	        	recs = new NearestFeatureRecord[] { 
	        			new NearestFeatureRecord(new String[] { "71010100" }, 1),
	        			new NearestFeatureRecord(new String[] { "71010200" }, 1),
	        			new NearestFeatureRecord(new String[] { "71010400" }, 1),		        			
	        			new NearestFeatureRecord(new String[] { "71010600" }, 1),
	        			new NearestFeatureRecord(new String[] { "71010920" }, 1),
	        			new NearestFeatureRecord(new String[] { "71011100" }, 1),
	        			new NearestFeatureRecord(new String[] { "31011010", "31011020", "31011030", "31011040", "31011050", "31011060",
	        			"31011070", "31011080", "31011090", "31011100","31011110" }, 2),
	        	};
	        	NearestFeatureTool tool = new NearestFeatureTool(map_panel.getFeatureDatabase());
	        	try {
					// The tool fills the records in place around the map center. Records with no
					// result are skipped. The others print their codes separated by commas, then
					// one line per feature with its distance and properties. Any exception prints
					// a stack trace and ends the listing.
					tool.getNearestFeatures(p.x, p.y, 100, recs);
					for (int i = 0; i < recs.length; i++) {
						NearestFeatureRecord rec = recs[i];
						if (rec.result_num == 0)
							continue;
						System.out.print("*** ");
						for (int j = 0; j < rec.typecodes.length; j++) {
							if (j > 0)
								System.out.print(", ");
							System.out.print(rec.typecodes[j]);
						}
						System.out.println();
						for (int j = 0; j < rec.result_num; j++) {
							Feature f = rec.feature[j];
							System.out.println(rec.distance[j] + " : " + f.properties);
						}
					}
				} catch (Exception ex) {ex.printStackTrace();}
	        }
		});
	}
}
