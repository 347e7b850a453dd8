/*
 * Builds a free-form editor for a feature. It shows the id and source as read-only labels and the
 * type as a text field. Each string property gets a row of a delete button, a name field and a
 * value field, and a single add button follows the rows. readFromFeature rebuilds the rows from
 * the feature, and writeToFeature writes the type and every row back, replacing the feature's
 * properties. prop_texts stores each row's name and value fields as adjacent entries in row order,
 * and writeToFeature depends on that pairing.
 */
package com.galrodor.map.geomap.app.MapVizard.edit;

import com.galrodor.map.geomap.app.MapVizard.Utils;
import com.galrodor.map.geomap.feature.Feature;

import java.util.Enumeration;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class AdvancedPropsComposite
{
	Composite	composite		= null;
	Feature		feature			= null;
	Text		type_text		= null;
	/**
	 * Name and value Text widgets in pairs: entry 2k is row k's name and entry 2k+1 is its value.
	 */
	Vector		prop_texts		= new Vector();
	/**
	 * Points at the Properties group; readFromFeature disposes and recreates all of its children
	 * on every call.
	 */
	Composite	prop_composite	= null;
	
	public AdvancedPropsComposite(Composite parent,Feature feature)
	{
		this.feature = feature;
		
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

		GridData grid_data4 = new GridData();
		label = new Label(general_group,SWT.NONE);
		label.setText("Type");
		label.setLayoutData(grid_data4);

		GridData grid_data5 = new GridData();
		grid_data5.horizontalAlignment = SWT.LEFT;
		grid_data5.widthHint = 80;
		type_text = new Text(general_group,SWT.LEFT|SWT.BORDER|SWT.SINGLE);
		type_text.setText(feature.type);
		type_text.setLayoutData(grid_data5);

		Group properties_group = new Group(composite,SWT.SHADOW_NONE);
		properties_group.setText("Properties");
		properties_group.setLayout(new GridLayout(2,false));
		properties_group.setLayoutData(new GridData(GridData.FILL_BOTH));
		// The three-column layout set last is the one used: delete button, name field and value
		// field per row.
		properties_group.setLayout(new GridLayout(3,false));
		prop_composite = properties_group;
		
		readFromFeature();
	}

	public void readFromFeature()
	{
		type_text.setText(feature.type);

		// remove all the catagories from the property panel
		Control children[] = prop_composite.getChildren();
		// Every child is disposed, including the add button, and the rows are rebuilt from
		// scratch; prop_texts is cleared to match.
		for (int i = 0; i < children.length; i++)
		{	children[i].dispose();		}
		prop_texts.clear();

		Enumeration prop_names = feature.properties.getPropertyNames();
		while (prop_names.hasMoreElements())
		{
			String name = (String) prop_names.nextElement();
			Object value = feature.properties.getProperty(name);

			// only string property values are shown
			if (value instanceof String)
			{
				Button button = new Button(prop_composite, SWT.PUSH);
				button.setImage(Utils.getUtils().getResourceImage("delete.png"));
				button.setLayoutData(new GridData(20, 20));
				// The property name travels in the button's data, so the handler knows which
				// property to remove without capturing a loop variable.
				button.setData(name);
				button.addSelectionListener(new SelectionAdapter()
				{
					public void widgetSelected(SelectionEvent e)
					{
						String name = (String) e.widget.getData();
						feature.properties.removeProperty(name);
						readFromFeature();
					}
				});

				Text text = new Text(prop_composite, SWT.LEFT|SWT.BORDER|SWT.SINGLE);
				text.setText(name);
				// A height of -1 is SWT.DEFAULT, so only the width is fixed.
				text.setLayoutData(new GridData(80, -1));
				prop_texts.addElement(text);

				text = new Text(prop_composite, SWT.LEFT|SWT.BORDER|SWT.SINGLE);
				text.setText((String) value);
				text.setLayoutData(new GridData(120, -1));
				prop_texts.addElement(text);
			}
		}
		
		Button button = new Button(prop_composite,SWT.PUSH);
		button.setImage(Utils.getUtils().getResourceImage("add.png"));
		button.setLayoutData(new GridData(20,20));
		button.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e)
			{
				// Adds a property with an empty name and value, which shows up as a new blank row
				// once the panel is rebuilt.
				feature.properties.setProperty("","");
				readFromFeature();
			}
		});
		
		// Re-laying out the group is needed so the newly created children get sizes and positions.
		prop_composite.layout();
	}

	public void writeToFeature()
	{
		feature.type = type_text.getText();
		
		// The properties are cleared and refilled from the rows, so a name changed in a field
		// replaces the old name.
		feature.properties.clear();
		// Steps two entries per row, e.g. three rows give six widgets read at indices 0/1, 2/3 and
		// 4/5.
		for (int i=0;i< prop_texts.size();i+=2)
		{
			String name = ((Text) prop_texts.elementAt(i)).getText();
			String value = ((Text) prop_texts.elementAt(i+1)).getText();
			feature.properties.setProperty(name,value);
		}
	}
	
	public Composite getComposite()
	{	return composite;	}
}
