/*
 * Builds an SWT popup menu of the feature types a user may create and reports the chosen one to
 * registered listeners. The constructor fills the menu once from the type model. It keeps only
 * descriptions that match the geometry type filter, where -1 accepts any, and that the edit grants
 * allow. Display names are read as slash-separated paths. Each path segment becomes a cascading
 * submenu built by a recursive call, and each full name becomes a push item whose selection calls
 * fireFeatureTypeSelected.
 */
package com.galrodor.map.geomap.app.MapVizard.edit;

import com.galrodor.map.geomap.feature.edit.EditGrantVector;
import com.galrodor.map.geomap.feature.model.FeatureDescription;
import com.galrodor.map.geomap.feature.model.FeatureTypeModel;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class FeatureTypePopup
{
FeatureTypeModel	type_model			= null;
Menu				add_feature_popup	= null;
Vector				listeners			= new Vector();
EditGrantVector		grants				= null;
int geo_type = -1;

public FeatureTypePopup(Composite composite,FeatureTypeModel _type_model, EditGrantVector _grants,int _geo_type)
	{
	type_model			= _type_model;
	grants				= _grants;
	geo_type=_geo_type;
	// The menu is filled here only, so changes made later to the model or the grants are not
	// reflected in it.
	add_feature_popup	= new Menu(composite.getShell(), SWT.POP_UP);
	fillFeatureTypeMenu(add_feature_popup, "");
	}

public FeatureTypePopup(Composite composite,FeatureTypeModel _type_model, EditGrantVector _grants)
	{
	this(composite,_type_model,_grants,-1);
	}

public FeatureTypePopup(Composite composite,FeatureTypeModel _type_model)
	{
	this(composite,_type_model,EditGrantVector.GRANT_ALL,-1);
	}

public void popup(int x, int y)
	{
	add_feature_popup.setLocation(x, y);
	add_feature_popup.setVisible(true);
	}

public void addFeatureTypeListener(FeatureTypeListener fl)
	{
	// A listener that is already registered is ignored, so it is notified once per selection.
	if (listeners.indexOf(fl) >= 0)
		return;
	listeners.addElement(fl);
	}

public void removeFeatureTypeListener(FeatureTypeListener fl)
	{
	listeners.removeElement(fl);
	}

protected void fireFeatureTypeSelected(FeatureDescription descr)
	{
	for (int i = 0; i < listeners.size(); ++i)
		{
		FeatureTypeListener fl = (FeatureTypeListener) listeners.elementAt(i);
		fl.featureTypeSelected(descr);
		}
	}

/**
 * Called with an empty prefix for the top level and with a partial path for each submenu. Every
 * call re-reads the whole model and reapplies both filters.
 */
protected void fillFeatureTypeMenu(Menu menu, String path_prefix)
	{
	// create the list of menu items
	TreeSet items = new TreeSet();

	// Entries are collected in a TreeSet, so a branch shared by several types collapses into one
	// entry, ordered as FeatureTypeEntry.compareTo defines.
	Enumeration descr_enum = type_model.getFeatureDescriptions();
	while (descr_enum.hasMoreElements())
		{
		FeatureDescription descr = (FeatureDescription) descr_enum.nextElement();
		if ((geo_type!=-1)&&(geo_type!=descr.getGeometryType()))
			continue;
		if (!grants.canEditType(descr.getType()))
			continue;

		String descr_name = descr.getDisplayName();
		if ((path_prefix.length() == 0) || descr_name.startsWith(path_prefix + "/"))
			{
			// Searching from just past the prefix and its slash finds the end of the next segment.
			// With prefix Roads, the name Roads/Highway gives -1 and becomes a leaf. At the top
			// level, the same name gives 5 and adds the branch Roads.
			int delim_index = descr_name.indexOf('/', path_prefix.length() + 1);
			if (delim_index < 0)
				// final name
				items.add(new FeatureTypeEntry(descr_name, descr));
			else
				// partial path
				items.add(new FeatureTypeEntry(descr_name.substring(0, delim_index)));
			}
		}

	// display the menu items
	Iterator i = items.iterator();
	while (i.hasNext())
		{
		FeatureTypeEntry entry = (FeatureTypeEntry) i.next();
		// Only the last path segment is shown, so the branch Roads/Minor appears as Minor inside
		// the Roads submenu.
		int delim_index = entry.name.lastIndexOf('/');
		String text;
		if (delim_index < 0)
			text = entry.name;
		else
			text = entry.name.substring(delim_index + 1);

		if (entry.description != null)
			{
			MenuItem item = new MenuItem(menu, SWT.PUSH);
			item.setText(text);
			item.addSelectionListener(new ItemSelectionListener(entry.description));
			}
		else
			{
			MenuItem item = new MenuItem(menu, SWT.CASCADE);
			item.setText(text);
			Menu submenu = new Menu(menu);
			fillFeatureTypeMenu(submenu, entry.name);
			item.setMenu(submenu);
			}
		}
	}

class ItemSelectionListener
	extends SelectionAdapter
{
FeatureDescription	description	= null;

public ItemSelectionListener(FeatureDescription selected_description)
	{
	description = selected_description;
	}

public void widgetSelected(SelectionEvent e)
	{
	fireFeatureTypeSelected(description);
	}
}

/**
 * One menu entry: a leaf carries its description, while a branch has a null description and a path
 * prefix as its name.
 */
class FeatureTypeEntry
	implements Comparable
{
FeatureDescription	description	= null;
String				name;

public FeatureTypeEntry(String _name)
	{
	name = _name;
	}

public FeatureTypeEntry(String _name, FeatureDescription _description)
	{
	name			= _name;
	description		= _description;
	}

/**
 * Orders branch entries before leaf entries, and each group by full name. Two entries of the same
 * kind with equal names compare equal, so the TreeSet keeps only the first of them.
 */
public int compareTo(Object obj)
	{
	FeatureTypeEntry t = (FeatureTypeEntry) obj;
	if ((description == null) && (t.description != null))
		return -1;
	else if ((description != null) && (t.description == null))
		return 1;
	else
		return name.compareTo(t.name);
	}
}
}
