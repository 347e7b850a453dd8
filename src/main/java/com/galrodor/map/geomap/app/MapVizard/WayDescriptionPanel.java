/*
 * Shows a route's crossing descriptions as rows in a scrollable monospaced list, linked to a map
 * panel and the system clipboard. setRoute fills two parallel stores: the visible list rows, and
 * list_data, which holds the CrossingDescriptionItem objects. A row index therefore finds its
 * item, and clear must empty both to keep them aligned. Selecting a row recentres the map
 * navigator on that item, so setMapPanel must be called before the user can select anything.
 * Ctrl+C copies the selected item's pattern using the config saved by setRoute, and the clipboard
 * lives until the composite is disposed.
 */
package com.galrodor.map.geomap.app.MapVizard;

import com.galrodor.map.geomap.feature.navigation.CrossingDescription;
import com.galrodor.map.geomap.feature.navigation.CrossingDescriptionItem;
import com.galrodor.map.geomap.feature.navigation.RouteFeature;
import com.galrodor.map.geomap.feature.navigation.WayDescriptionConfig;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.List;

public class WayDescriptionPanel
{
	Composite	composite		= null;
	MapPanel	map_panel		= null;
	
	List			list			= null;
	/**
	 * Holds the CrossingDescriptionItem shown at each list row, at the same index; selectItem and
	 * the Ctrl+C handler both index into it with the list's selection index.
	 */
	Vector			list_data		= null;
	
	/**
	 * Created in the constructor on the parent's display and released by the dispose listener on
	 * composite.
	 */
	Clipboard		clipboard		= null;
	
	/**
	 * Set by setRoute and passed to getPattern when copying; null until the first route is shown.
	 */
	WayDescriptionConfig	config	= null;
	
	/**
	 * Widgets switched on or off together by setEnabled; initComponents adds only the list.
	 */
	Vector			controls		= new Vector();
	
	public WayDescriptionPanel(Composite parent,int style)
	{
		clipboard = new Clipboard(parent.getDisplay());
		initComponents(parent,style);
	}
	
	public void setEnabled(boolean enabled)
	{
		for (int i=0;i< controls.size();i++)
		{
			Control control = (Control) controls.get(i);
			control.setEnabled(enabled);
		}
	}

	public void setMapPanel(MapPanel map_panel)
	{
		this.map_panel = map_panel;
	}
	
	public Composite getComposite()
	{
		return composite;
	}
	
	public void initComponents(Composite parent,int style)
	{
		composite = new Composite(parent,style);
		// Ties the clipboard's lifetime to the panel, so disposing the composite also frees the
		// clipboard created in the constructor.
		composite.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent event)
			{
				if(clipboard!=null && !clipboard.isDisposed())
					clipboard.dispose();
			}
		});
		GridLayout layout = new GridLayout();
		layout.marginTop = 5;
		layout.marginLeft = 5;
		composite.setLayout(layout);
		
		GridData grid_data = new GridData();
		grid_data.horizontalAlignment = GridData.FILL;
		grid_data.grabExcessHorizontalSpace = true;

		GridData grid_data1 = new GridData();
		grid_data1.horizontalAlignment = GridData.FILL;
		grid_data1.grabExcessHorizontalSpace = true;
		grid_data1.verticalAlignment = GridData.FILL;
		grid_data1.grabExcessVerticalSpace = true;
		// The list fills and grabs both directions, and the height hint gives it a preferred
		// height of 200 before extra space is shared out.
		grid_data1.heightHint = 200;

		list_data = new Vector();
		list = new org.eclipse.swt.widgets.List(composite,SWT.H_SCROLL|SWT.V_SCROLL|SWT.BORDER);
		list.setLayoutData(grid_data1);
		// A fixed-width font keeps the "%3d|%4s|" columns written by setRoute lined up across
		// rows.
		list.setFont(Utils.getUtils().getFont("courier",8,SWT.NORMAL));
		list.addSelectionListener(new SelectionListener() {
			// Double-click or Enter on a row behaves the same as a single click.
			public void widgetDefaultSelected(SelectionEvent event)
			{	widgetSelected(event);		}
			public void widgetSelected(SelectionEvent event)
			{	selectItem(event);					}
		});
		list.addKeyListener(new KeyAdapter(){
			public void keyPressed(KeyEvent event)
			{
				try
				{
					// Ctrl+C copies the selected pattern, tab separated, to the clipboard
					if(event.keyCode==99 && event.stateMask==SWT.CTRL)
					{
						int selectedIndex = list.getSelectionIndex();
						
						// getSelectionIndex returns -1 when no row is selected, so nothing is
						// copied then.
						if(selectedIndex>=0)
						{
							CrossingDescriptionItem data = (CrossingDescriptionItem)list_data.get(selectedIndex);
							String value = data.getPattern(config);
							
							StringBuffer newValue = new StringBuffer();
							
							// An empty pattern leaves the clipboard as it was.
							if(value.length()>0)
							{
								int size = value.length();
								// Each character is followed by a tab, e.g. "ab" becomes "a\tb\t",
								// with a trailing tab.
								for(int i=0;i<size;++i)
								{
									newValue.append(value.charAt(i));
									newValue.append("\t");
								}
								
								// copy to clip buffer
								TextTransfer textTransfer = TextTransfer.getInstance();
								// Existing contents are cleared before the single text entry is
								// set.
								clipboard.clearContents();      
								clipboard.setContents(new Object[]{newValue.toString()},new Transfer[]{textTransfer});
							}
						}
					}
				}
				catch(Exception ex)
				{	ex.printStackTrace();	}
			}
		});
		
		// Only the list is registered, so setEnabled affects just this widget.
		controls.add(list);
	}
	
	public void selectItem(SelectionEvent event)
	{
		// No data means no route has been shown, so there is nothing to centre on.
		if(list_data.size()==0)
			return;

		int selection[] = list.getSelectionIndices();
		if(selection.length > 0)
		{
			// Only the first selected index is used.
			CrossingDescriptionItem data = (CrossingDescriptionItem) list_data.elementAt(selection[0]);
			
			// The transformation is read, moved to the item's longitude and latitude, and written
			// back, so the navigator redraws with the new view; map_panel must already be set.
			DrawPointTransformation transform = map_panel.getMapNavigator().getTransformation();
			transform.setPosition(data.longitude,data.latitude);
			// A fixed view size of 0.003 is used, whatever the zoom was before.
			transform.setSize(0.003);
			map_panel.getMapNavigator().setTransformation(transform);
		}
	}

	
	public void clear()
	{
		// Both stores are emptied together so row indices keep matching list_data.
		list_data.clear();
		list.removeAll();
	}
	

	
	
	public void setRoute(RouteFeature route)
	{
		// Clearing first stops rows from a previous route from piling up.
		clear();
		
		// Kept so the Ctrl+C handler renders patterns with the same config as the rows.
		config = route.getWayDescriptionConfig();
		
		CrossingDescription crossing = route.getCrossingDescription();
		
		int numberCrossing = crossing.getNumOfItems();
		
		for(int i=0;i<numberCrossing;++i)
		{
			CrossingDescriptionItem crossingItem = crossing.getItem(i);
			
			String ruleId;
			// Integer.MAX_VALUE is shown as "COMB"; any other rule id is shown as its number.
			if (crossingItem.ruleId == Integer.MAX_VALUE)
			{
				ruleId = "COMB";
			} else
			{
				ruleId = String.valueOf(crossingItem.ruleId);
			}
			// add new item to list
			list.add(String.format("%3d|%4s|%s", crossingItem.crossingCounter, ruleId, crossingItem.getPattern(config)));
			
			// add to items
			list_data.add(crossingItem);
		}
	}
}
