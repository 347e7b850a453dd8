/*
 * Shows the map's layers as a checkbox tree built from their slash-separated display names, where
 * each path segment becomes one tree level. Checking or unchecking an item enables or disables
 * every layer whose display name is that item's path or lies below it, then asks the map to render
 * again. setMapPanel must be called before initTheme, which builds the tree from the layers of the
 * map renderable.
 */
package com.galrodor.map.geomap.app.MapVizard;

import com.galrodor.map.geomap.layout.street.MapLayer;
import com.galrodor.map.geomap.layout.street.StreetMapRenderable;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class LayerPanel implements SelectionListener
 {
  Composite composite = null;
  Tree tree = null;

  MapPanel map_panel = null;

  public LayerPanel(Composite parent,int style)
   {
    initComponents(parent,style);
   }

  public void setMapPanel(MapPanel map_panel)
   {
    this.map_panel = map_panel;
   }

  public Composite getComposite()
   {
    return composite;
   }

  public void initTheme()
   {
    buildupTree();
   }

  // add a new layer display name
  protected void addDisplayName(String display_name)
   { 
    TreeItem last_item = null;
    // StringTokenizer skips empty tokens, so "Roads//Minor" gives the same items as "Roads/Minor".
    StringTokenizer tokenizer = new StringTokenizer(display_name,Character.toString('/'));
    while (tokenizer.hasMoreTokens() == true)
     {
      String part = tokenizer.nextToken();
      TreeItem part_item;
      TreeItem[] items;
      if (last_item == null)
       items = tree.getItems();
      else
       items = last_item.getItems();
      part_item = null;
      for( int i = 0; i < items.length; i++)
       {
        // An existing item with the same text is reused; for example after "Roads/Major", adding
        // "Roads/Minor" reuses "Roads" and creates only "Minor" under it.
        if (items[i].getText().equals(part))
         {
          part_item = items[i];
          break;
         }
       }
      if (part_item == null)
       {
        if (last_item == null)
         part_item = new TreeItem(tree,SWT.NULL);
        else
         part_item = new TreeItem(last_item,SWT.NULL);  
        part_item.setText(part);
        // New items start checked.
        part_item.setChecked(true);
       }
      last_item = part_item;   
     } 
   }
   
  // rebuilds the tree
  protected void buildupTree()
   {
    // The old tree is disposed and replaced, so calling this again rebuilds the tree from scratch.
    if (tree != null)
     tree.dispose();

    // create components
    tree = new Tree(composite,SWT.CHECK);
    tree.addSelectionListener(this);
    // buildup tree
    StreetMapRenderable map_renderable = map_panel.getMapRenderable();
    // The TreeSet sorts the names and drops duplicates, so the tree is built in name order and
    // each path appears once; layers without a display name are left out.
    TreeSet sort = new TreeSet();
    Enumeration layers = map_renderable.getMapLayers();
    MapLayer layer;
    String display_name;
    while (layers.hasMoreElements() == true)
     {
      layer = (MapLayer)layers.nextElement();
      display_name = layer.getDisplayName();
      if (display_name != null)
       sort.add(display_name);
     }
    Iterator display_names = sort.iterator();
    while (display_names.hasNext() == true)
     {
      display_name = (String)display_names.next();
      addDisplayName(display_name);
     }
    // Lays the composite out again so that the new tree fills it.
    composite.layout();  
   }

  // enables or disables the layer with a special display name
  protected void setDisplayNameEnabled(String display_name,boolean enabled)
   {
    StreetMapRenderable map_renderable = map_panel.getMapRenderable();
    Enumeration layers = map_renderable.getMapLayers();
    MapLayer layer;
    String current_display_name;
    while (layers.hasMoreElements() == true)
     {
      layer = (MapLayer)layers.nextElement();
      current_display_name = layer.getDisplayName();
      // Matching is by path: "Roads" also matches "Roads/Minor", but not "RoadsExtra".
      if ((current_display_name != null) && (current_display_name.equals(display_name) || current_display_name.startsWith(display_name + '/')))
       layer.setEnabled(enabled);
     }
    // Repaints once after all matching layers have been changed.
    map_renderable.requestRendering();
   }

  // initializes the swt components    
  public void initComponents(Composite parent,int style)
   {
    composite = new Composite(parent,style);
    FillLayout layout = new FillLayout();
    layout.type  = SWT.HORIZONTAL;
    composite.setLayout(layout);
   }

  // returns true if all parents of this item are checked   
  protected boolean parentsChecked(TreeItem item)
   {
    // Walks up to the root; an unchecked ancestor anywhere on the way makes the result false.
    TreeItem parent = item.getParentItem();
    while (parent != null)
     {
      if (parent.getChecked() == false) 
       return false;
      parent = parent.getParentItem();    
     } 
    return true;
   }

  // swt listener stuff 
  public void widgetDefaultSelected(SelectionEvent event)
   {
    // skip
   }

  public void widgetSelected(SelectionEvent event)
   {
    // check the event
    if (event.detail == SWT.CHECK)
     {
      TreeItem item = (TreeItem)event.item;
      // Changes under an unchecked ancestor leave the layers as they are.
      if (parentsChecked(item) == false)
       return;
      boolean enabled = item.getChecked();
      String name = item.getText();
      // determine complete display name
      item = item.getParentItem();
      while (item != null)
       {
        // Prepends each ancestor's text, so an item "Minor" under "Roads" yields "Roads/Minor",
        // the form used by the display names.
        name = item.getText() + '/' + name;
        item = item.getParentItem();
       }
      // Applies to every layer on or below this path, whatever the check state of the child items
      // is.
      setDisplayNameEnabled(name,enabled);
     }
   }
 }
