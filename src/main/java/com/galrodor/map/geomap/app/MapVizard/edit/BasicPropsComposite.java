/*
 * Builds a property editor for a feature that groups its properties into mandatory, optional and
 * unknown sections, using the FeatureTypeModel description of the feature's type. When a model
 * exists and the geometry is a point, line or area, the constructor creates a type popup. Choosing
 * a type there saves the current edits, changes feature.type and rebuilds the panel.
 * readFromFeature rebuilds the Properties group, giving editable fields only to properties the
 * feature already has and registering them in prop_texts by name. writeToFeature copies those
 * fields back. Every add, toggle, delete and type handler calls writeToFeature before changing the
 * feature, so typed values survive the rebuild.
 */
package com.galrodor.map.geomap.app.MapVizard.edit;

import com.galrodor.map.geomap.app.MapVizard.Utils;
import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.edit.EditGrantVector;
import com.galrodor.map.geomap.feature.model.FeatureDescription;
import com.galrodor.map.geomap.feature.model.FeatureTypeModel;
import com.galrodor.map.geomap.feature.model.PropertyDescription;
import com.galrodor.map.geomap.geo.DoubleGeometry;

import java.util.Enumeration;
import java.util.Hashtable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class BasicPropsComposite
{
	Composite			composite		= null;
	Feature				feature			= null;
	Composite			prop_composite	= null;
	FeatureTypeModel	type_model		= null;
	/**
	 * Set by readFromFeature from feature.type; null when there is no model or the type is
	 * unknown. In that case no mandatory or optional sections are shown, and every string property
	 * is listed as unknown.
	 */
	FeatureDescription	description		= null;
	Button				type_button		= null;
	/**
	 * Stays null without a model or for other geometry types; the type button is then disabled.
	 */
	FeatureTypePopup		type_popup		= null;
	
	/**
	 * Maps a property name to its enabled Text field; only properties the feature currently has
	 * are entered.
	 */
	Hashtable			prop_texts		= new Hashtable();
	
	public BasicPropsComposite(Composite parent,Feature feature,FeatureTypeModel type_model,EditGrantVector grants)
	{
		this.feature = feature;
		this.type_model = type_model;
		if (type_model != null)
		{
			DoubleGeometry geometry = new DoubleGeometry();
			// The shape fills the geometry object, whose type decides which feature types the
			// popup offers.
			feature.shape.getGeometry(geometry);
			
			// map geometry type (point, line, area) to feature type index
			int geo_type = geometry.getType();
			// Converts the geometry constant to the description's constant, e.g. TYPE_LINE becomes
			// GEOTYPE_SINGLE_LINE; anything else becomes -1.
			if(geo_type == DoubleGeometry.TYPE_POINT)
				geo_type = FeatureDescription.GEOTYPE_SINGLE_POINT;
			else if(geo_type == DoubleGeometry.TYPE_LINE)
				geo_type = FeatureDescription.GEOTYPE_SINGLE_LINE;
			else if(geo_type == DoubleGeometry.TYPE_AREA)
				geo_type = FeatureDescription.GEOTYPE_SINGLE_AREA;
			else
				geo_type = -1;
			
			// -1 means the geometry type has no mapping, so no popup is created.
			if(geo_type>=0)
			{
				type_popup = new FeatureTypePopup(parent.getShell(),type_model,grants,geo_type);
				type_popup.addFeatureTypeListener(new FeatureTypeListener(){
					public void featureTypeSelected(FeatureDescription description)
					{
						// Edits are written back before the type changes, and readFromFeature
						// afterwards looks up the new type's description and rebuilds the sections
						// for it.
						writeToFeature();
						BasicPropsComposite.this.feature.type = description.getType();
						readFromFeature();
					}
				});
			}
		}
		
		composite = new Composite(parent,SWT.NONE);
		composite.setLayout(new GridLayout(1,false));
		
		Group general_group = new Group(composite,SWT.SHADOW_NONE);
		general_group.setText("General");
		general_group.setLayout(new GridLayout(2,false));
		general_group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		GridData grid_data = new GridData();
		Label label = new Label(general_group,SWT.NONE);
		label.setText("Id");
		label.setLayoutData(grid_data);

		GridData grid_data1 = new GridData();
		grid_data1.horizontalAlignment = GridData.FILL;
		Label label1 = new Label(general_group,SWT.NONE);
		label1.setText(Long.toString(feature.id));
		label1.setLayoutData(grid_data1);

		GridData grid_data2 = new GridData();
		label = new Label(general_group,SWT.NONE);
		label.setText("Source");
		label.setLayoutData(grid_data2);

		GridData grid_data3 = new GridData();
		grid_data3.horizontalAlignment = GridData.FILL;
		label1 = new Label(general_group,SWT.NONE);
		label1.setText(feature.source);
		label1.setLayoutData(grid_data3);

		label1 = new Label(general_group,SWT.NONE);
		label1.setText("Type");

		type_button = new Button(general_group,SWT.NONE);
		type_button.setLayoutData(new GridData(100,-1));
		if(type_popup != null)
		{
			type_button.addSelectionListener(new SelectionAdapter(){
				public void widgetSelected(SelectionEvent e)
				{
					Button button = (Button) e.widget;
					// The popup opens just below the button: toDisplay(0, height) turns the
					// button's bottom-left corner into screen coordinates.
					Point p = button.toDisplay(0,button.getBounds().height);
					type_popup.popup(p.x,p.y);
				}
			});
		}
		else
			type_button.setEnabled(false);

		Group properties_group = new Group(composite,SWT.SHADOW_NONE);
		properties_group.setText("Properties");
		properties_group.setLayout(new GridLayout(2,false));
		properties_group.setLayoutData(new GridData(GridData.FILL_BOTH));
		// The three-column layout set last is the one used: action button or placeholder, label,
		// and text field.
		properties_group.setLayout(new GridLayout(3,false));
		prop_composite = properties_group;

		readFromFeature();
	}

	public void readFromFeature()
	{
		description = type_model != null ? type_model.getDescriptionByType(feature.type) : null;
		if(description!=null)
		{
			// A null foreground restores the default colour after a previous unknown type made it
			// red.
			type_button.setForeground(null);
			type_button.setText(description.getShortDisplayName());
		}
		else
		{
			// Red marks a type that the model does not describe, or any type when there is no
			// model; the raw type string is shown instead.
			type_button.setForeground(type_button.getDisplay().getSystemColor(SWT.COLOR_RED));
			type_button.setText(feature.type);
		}

		// remove all the catagories from the property panel
		Control children[] = prop_composite.getChildren();
		// Every child is disposed and rebuilt, and prop_texts is cleared to match the new fields.
		for (int i = 0; i < children.length; i++)
			children[i].dispose();
		prop_texts.clear();

		Enumeration prop_desc_enum;
		if(description!=null)
		{
			prop_desc_enum = description.getPropertyDescriptions();
			// Walks the descriptions only to add the heading once, at the first mandatory entry;
			// with no mandatory entries there is no heading.
			while(prop_desc_enum.hasMoreElements())
			{
				PropertyDescription prop_desc = (PropertyDescription) prop_desc_enum.nextElement();
				if(prop_desc.isOptional())
					continue;
				
				Label label = new Label(prop_composite,SWT.NONE);
				label.setText("Madatory Attributes");
				GridData data = new GridData();
				data.horizontalSpan = 3;
				label.setLayoutData(data);
				break;
			}
			
			prop_desc_enum = description.getPropertyDescriptions();
			while(prop_desc_enum.hasMoreElements())
			{
				PropertyDescription prop_desc = (PropertyDescription) prop_desc_enum.nextElement();
				
				if(prop_desc.isOptional())
					continue;
				
				String value = (String) feature.properties.getProperty(prop_desc.getName());
				
				// A mandatory property that is present needs no button, so an empty label keeps
				// the three-column grid aligned.
				if(value != null)
				{
					// empty placeholder cell
					new Label(prop_composite,SWT.NONE);
				}
				else
				{
					Button button = new Button(prop_composite, SWT.PUSH);
					button.setImage(Utils.getUtils().getResourceImage("add.png"));
					button.setData(prop_desc);
					button.setLayoutData(new GridData(20, 20));
					button.addSelectionListener(new SelectionAdapter()
					{
						public void widgetSelected(SelectionEvent e)
						{
							PropertyDescription desc = (PropertyDescription) e.widget.getData();
							// Saves current edits, then adds the property with its default value
							// so the rebuild shows it as present.
							writeToFeature();
							feature.properties.setProperty(desc.getName(),desc.getDefaultValue());
							readFromFeature();
						}
					});
				}
				
				Label label = new Label(prop_composite, SWT.NONE);
				label.setText(prop_desc.getDisplayName());
				if(prop_desc.getDescription() != null)
					label.setToolTipText(prop_desc.getDescription());
				// Grey marks a property that the feature does not have yet.
				if(value==null)
					label.setForeground(label.getDisplay().getSystemColor(SWT.COLOR_GRAY));
				label.setLayoutData(new GridData(80, -1));
				
				Text prop_text = new Text(prop_composite, SWT.LEFT|SWT.BORDER|SWT.SINGLE);
				prop_text.setLayoutData(new GridData(120, -1));
				
				// Missing properties get a disabled field that is not in prop_texts, so
				// writeToFeature never writes it.
				if(value!=null)
				{
					prop_text.setText(value);
					prop_texts.put(prop_desc.getName(),prop_text);
				}
				else
					prop_text.setEnabled(false);
			}
		}

		if(description!=null)
		{
			prop_desc_enum = description.getPropertyDescriptions();
			while(prop_desc_enum.hasMoreElements())
			{
				PropertyDescription prop_desc = (PropertyDescription) prop_desc_enum.nextElement();
				if(!prop_desc.isOptional())
					continue;
				
				Label label = new Label(prop_composite,SWT.NONE);
				label.setText("Optional Attributes");
				GridData data = new GridData();
				data.horizontalSpan = 3;
				label.setLayoutData(data);
				
				break;
			}

			prop_desc_enum = description.getPropertyDescriptions();
			while(prop_desc_enum.hasMoreElements())
			{
				PropertyDescription prop_desc = (PropertyDescription) prop_desc_enum.nextElement();
				
				if(!prop_desc.isOptional())
					continue;
				
				String value = (String) feature.properties.getProperty(prop_desc.getName());
				
				// The toggle's selected state mirrors whether the optional property is present;
				// the 20x20 layout data set a few lines later replaces this one.
				Button button = new Button(prop_composite,SWT.TOGGLE);
				button.setLayoutData(new GridData(80, -1));
				button.setData(prop_desc);
				
				String icon_name;
				if(value != null)
					icon_name = "delete.png";
				else
					icon_name = "add.png";
				
				button.setImage(Utils.getUtils().getResourceImage(icon_name));
				button.setLayoutData(new GridData(20,20));
				
				button.setSelection(value!=null);
				button.addSelectionListener(new SelectionAdapter(){
					public void widgetSelected(SelectionEvent e)
					{
						writeToFeature();
						// After the click, selected means the user switched the property on, so it
						// gets its default value; unselected means the property is removed.
						if(((Button)e.widget).getSelection())
						{
							PropertyDescription desc = (PropertyDescription) e.widget.getData();
							feature.properties.setProperty(desc.getName(),desc.getDefaultValue());
						}
						else
						{
							PropertyDescription desc = (PropertyDescription) e.widget.getData();
							feature.properties.removeProperty(desc.getName());
						}
						readFromFeature();
					}
				});
				
				Label label = new Label(prop_composite,SWT.NONE);
				label.setText(prop_desc.getDisplayName());
				if(prop_desc.getDescription()!=null)
					label.setToolTipText(prop_desc.getDescription());
				if(value==null)
					label.setForeground(label.getDisplay().getSystemColor(SWT.COLOR_GRAY));
				label.setLayoutData(new GridData(80, -1));
				
				Text prop_text = new Text(prop_composite,SWT.LEFT|SWT.BORDER|SWT.SINGLE);
				prop_text.setLayoutData(new GridData(120, -1));
				
				if(value != null)
				{
					prop_text.setText(value);
					prop_texts.put(prop_desc.getName(),prop_text);
				}
				else
					prop_text.setEnabled(false);
			}
		}
		
		Enumeration prop_names = feature.properties.getPropertyNames();
		// Adds the "Unknown Attributes" heading once if any property name has no description; with
		// no description at all, any property counts.
		while(prop_names.hasMoreElements())
		{
			String name = (String) prop_names.nextElement();
			if(description!=null && description.getPropertyDescription(name)!=null)
				continue;
			
			Label label = new Label(prop_composite,SWT.NONE);
			label.setText("Unknown Attributes");
			GridData data = new GridData();
			data.horizontalSpan = 3;
			label.setLayoutData(data);
			
			break;
		}
		
		prop_names = feature.properties.getPropertyNames();
		while (prop_names.hasMoreElements())
		{
			String name = (String) prop_names.nextElement();
			Object value = feature.properties.getProperty(name);

			// Skips values that are not strings and properties the description knows, which were
			// already shown above.
			if(!(value instanceof String) || description!=null && description.getPropertyDescription(name)!=null)
				continue;
			
			// Unknown properties are shown as grey labels rather than fields, so they never enter
			// prop_texts and writeToFeature leaves their values unchanged.
			Button button = new Button(prop_composite, SWT.PUSH);
			button.setImage(Utils.getUtils().getResourceImage("delete.png"));
			button.setData(name);
			button.setLayoutData(new GridData(20, 20));
			button.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					String name = (String) e.widget.getData();
					writeToFeature();
					feature.properties.removeProperty(name);
					readFromFeature();
				}
			});
			
			Label label = new Label(prop_composite, SWT.NONE);
			label.setForeground(label.getDisplay().getSystemColor(SWT.COLOR_GRAY));
			label.setText(name);
			Label label1 = new Label(prop_composite, SWT.NONE);
			label1.setForeground(label1.getDisplay().getSystemColor(SWT.COLOR_GRAY));
			label1.setText((String) value);
		}
		
		// Re-laying out the group is needed so the rebuilt rows are sized and placed.
		prop_composite.layout();
	}

	public void writeToFeature()
	{
		// Only names in prop_texts are set; nothing is cleared, so missing, disabled or unknown
		// properties keep whatever value the feature holds.
		Enumeration prop_names = prop_texts.keys();
		while(prop_names.hasMoreElements())
		{
			String name = (String) prop_names.nextElement();
			String value = ((Text) prop_texts.get(name)).getText();
			feature.properties.setProperty(name,value);
		}
	}

	public Composite getComposite()
	{
		return composite;
	}
}
