/*
 * Provides a search box and a result list for names from the map panel's feature database. Each
 * edit of the text runs a name query and refills the list with up to 30 entries. A parallel vector
 * keeps the Name objects at the same indices as their display strings. Choosing an entry with no
 * ids puts its name back into the search box, which starts a new search. Choosing an entry with
 * ids zooms the map to the first matching feature. setMapPanel must be called before the user
 * types, since both the search and the zoom go through the map panel.
 */
package com.galrodor.map.geomap.app.MapVizard;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.names.Name;
import com.galrodor.map.geomap.feature.names.NameEnumeration;
import com.galrodor.map.geomap.feature.names.NameTask;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.gui.OnFeaturesListener;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.debug.RenderEngineEmpty;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;

public class SearchPanel {
	
	Composite composite = null;
	MapPanel map_panel = null;
	RenderEngine original_engine = null;
	RenderEngine empty_engine = new RenderEngineEmpty();
	DoublePoint route_start = null;
	DoublePoint route_goal = null;
	
	/** list of Controls that are switched between enabled and disabled state */
    Vector controls = new Vector();
	
	/**
	 * Holds the Name for each row of result_list at the same index, so a selected row index maps
	 * directly to its Name.
	 */
	Vector result_data;
	List result_list;
	Text search_text;
 
	public SearchPanel(Composite parent, int style){
		initComponents(parent, style);
	}
	
	/**
	 * Only the search label, the text field and the result list are switched; the composite itself
	 * is not.
	 */
	public void setEnabled(boolean enabled){
		for(int i=0; i<controls.size(); i++){
			Control control = (Control)controls.get(i);
			control.setEnabled(enabled);
		}
	}
	
	public void setMapPanel(MapPanel new_map_panel) {
		map_panel = new_map_panel;
	}

	public Composite getComposite(){
		return composite;
	}
	
	public void initComponents(Composite parent, int style){
		composite = new Composite(parent, style);
		GridLayout layout = new GridLayout();
		layout.marginTop = 5;
		layout.marginLeft = 5;
		composite.setLayout(layout);

		Label search_label = new Label(composite, SWT.NONE);
		search_label.setText("Search:");
		controls.add(search_label);

		GridData grid_data = new GridData();
		grid_data.horizontalAlignment = GridData.FILL;
		grid_data.grabExcessHorizontalSpace = true;
		search_text = new Text(composite, SWT.SINGLE | SWT.BORDER);
		search_text.setLayoutData(grid_data);
		// Typed input is capped at 60 characters.
		search_text.setTextLimit(60);
		controls.add(search_text);
		search_text.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent event){
				String search_str = search_text.getText();

				try {
					Debug.output("search: " + search_str);
					NameTask task = new NameTask();
					task.path = search_str;
					// The database is asked for 30 names, and the loop below stops at 30 as well.
					task.maxNames = 30;
					NameEnumeration ne = map_panel.getFeatureDatabase().getNameElements(task);
					// The list and the vector are cleared together so their indices stay aligned.
					// If the query throws before this point, the previous results stay shown.
					result_list.removeAll();
					result_data.removeAllElements();
					int counter = 0;
					// result is handed to nextName to be filled and is then stored in the vector,
					// so a fresh Name is made after each round to keep the stored entries
					// distinct.
					Name result = new Name();
					while (counter < 30 && ne.nextName(result)) {
						counter++;
						
						// add result data element
						result_data.addElement(result);
						
						// build result string
						String display = null;
						// For example, name "Main St" with extension "Town", zero ids and path
						// "A/B" is shown as "Main St (Town)..., A/B", and an empty name is shown
						// as "<empty>".
						if (result.name.length()>0) {
							display = result.name;
						}
						else {
							display = "<empty>";
						}
						if (result.nameExtension != null) {
							display += " (" + result.nameExtension + ")";
						}
						if (result.ids_num == 0) {
							display += "...";
						}
						if (result.path != null && result.path.length() > 0) {
							display += ", " + result.path;
						}
						result_list.add(display);
						result = new Name();
					}
				}
				catch (Exception e) {
					Debug.error("exception while searching", e);
				}
				result_list.redraw();
			}
		});
		
		GridData grid_data2 = new GridData();
		grid_data2.horizontalAlignment = GridData.FILL;
		grid_data2.grabExcessHorizontalSpace = true;
		grid_data2.verticalAlignment = GridData.FILL;
		grid_data2.grabExcessVerticalSpace = true;
		grid_data2.heightHint = 200;
		result_data = new Vector();
		result_list = new List(composite, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		result_list.setLayoutData(grid_data2);
		// This placeholder row has no matching Name, and the empty-vector check in the selection
		// handler keeps it from being used.
		result_list.add("<empty>");
		result_list.addSelectionListener(new SelectionListener () { 
			public void widgetDefaultSelected(SelectionEvent event) {
				widgetSelected (event);
			} 
			public void widgetSelected(SelectionEvent event) { 
				if (result_data.size() == 0) {
					return;
				}
				int [] selection = result_list.getSelectionIndices();
				if (selection.length <= 0) return;
				Name result = (Name)result_data.elementAt(selection[0]);
				// Setting the text fires the modify listener, which searches again using this name
				// as the path.
				if (result.ids_num == 0) {
					search_text.setText(result.name);
				}
				else if (result.ids_num > 0) {
					Debug.output(" selected "+ result.name + " (num=" + result.ids_num + ")");

					showFeatureOnMap(result);
				}
			} 
		});
		controls.add(result_list);
	}
	
	/**
	 * The map component looks up features for the name and calls back with them. The view is then
	 * centred on the first feature's bounding box.
	 */
	public void showFeatureOnMap(Name name){
		map_panel.getMapComponent().findFeatures(name, 1, new OnFeaturesListener() {
			@Override
			public void onFeatures(Feature[] arrFeatures) {
				if(arrFeatures == null || arrFeatures.length == 0) {
					return;
				}
				
				/* select the first feature of all features */
	            Feature f = arrFeatures[0];
	            
	            /* calculate the center and the size of the display area */
	            BoundingBox bb = new BoundingBox();
	            f.shape.getBoundingBox(bb);
	            // The centre is the middle of the bounding box, found by adding half of each
	            // extent to its corner.
	            double x = bb.x + bb.dx / 2.0;
	            double y = bb.y + bb.dy / 2.0;
	            // The view is twice the larger side of the box but never below 0.003. A box of
	            // 0.01 by 0.004 gives 0.02, and a single point with zero extent gives 0.003.
	            double size = Math.max(0.003, Math.max(bb.dx, bb.dy) * 2.0);
	            
	            /* zoom to the feature */
	            DrawPointTransformation transform = map_panel.getMapNavigator().getTransformation();
	            // The changed transformation is set back on the navigator so the new area takes
	            // effect.
	            transform.setDisplayArea(x, y, size);
	            map_panel.getMapNavigator().setTransformation(transform);
			}
		});
	}
	
	
}
