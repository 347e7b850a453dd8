package com.galrodor.map.geomap.app.MapVizard;

import com.galrodor.map.geomap.feature.FeatureDatabase;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.gui.MapComponent;
import com.galrodor.map.geomap.gui.MapNavigator;
import com.galrodor.map.geomap.gui.MouseEvent;
import com.galrodor.map.geomap.gui.MouseListener;
import com.galrodor.map.geomap.gui.swt.MapComponentSWTAWT;
import com.galrodor.map.geomap.layout.street.StreetMapRenderable;
import com.galrodor.map.geomap.layout.street.transform.SpherePointTransformation;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class MapPanel
 {
  // definitions
  Composite parent = null;
  MapComponentSWTAWT map_component = null;
  Menu contextMenu = null;
  ControlPanel controlPanel = null;
  DoublePoint clickPosition = null;
  
  // creates a new map panel
  public MapPanel(Composite parent)
   {
    this.parent = parent;
   }

  // returns the map(s) control   
  public Control getControl()
   {
    return map_component.getControl();
   }
  
  // initializes this map panel
  public synchronized void init(SDFNode props,StreamLocator locator)
        throws Exception
   {
    // The map component is created only on the first call. Later calls run init again on the same
    // component and build a new context menu.
    if (map_component == null) 
     {
      map_component = new MapComponentSWTAWT(parent);
      map_component.addMouseListener(
        new MouseListener()
         {
          public boolean handleMouseEvent(MouseEvent event)
           {
            // remember the map position of a right click (the controller may move the view
            // after it) and open the context menu there: the clicks land in the AWT canvas, not
            // in the parent that holds the menu
            if ((event.button == MouseEvent.BUTTON_RIGHT) && (event.type == MouseEvent.TYPE_RELEASE))
             {
              clickPosition.x = event.pos_x;
              clickPosition.y = event.pos_y;
              getMapNavigator().getTransformation().inverseTransform(clickPosition);
              contextMenu.setLocation(getControl().toDisplay((int)event.pos_x,(int)event.pos_y));
              contextMenu.setVisible(true);
             } 
            return false;
           }
         }
       );
      initInitialView();
     } 
    
    // Editing is enabled before init and loading.
    map_component.getFeatureDatabase().setEditable(true);
    map_component.init(props,locator);
    map_component.requestLoading();
    
    clickPosition = new DoublePoint();
    if (contextMenu != null)
      contextMenu.dispose();
    contextMenu = new Menu(parent);
    parent.setMenu(contextMenu);
    MenuItem item = new MenuItem(contextMenu,SWT.PUSH);
    item.setText("Origin");
    item.addSelectionListener(
      new SelectionAdapter()
       {
        public void widgetSelected(SelectionEvent e)
         {
          setOriginClickPosition();
         }
       }
     );
    item = new MenuItem(contextMenu,SWT.PUSH);
    item.setText("Destination");
    item.addSelectionListener(
      new SelectionAdapter()
       {
        public void widgetSelected(SelectionEvent e)
         {
          setDestinationClickPosition();
         }
       }
     );
   }
  
  // sets the control panel delegation
  public void setControlPanel(ControlPanel controlPanel)
   {
    this.controlPanel = controlPanel;
   }

  // sets the origin click position as origin position for routing
  private void setOriginClickPosition()
   {
    // controlPanel must be set.
    controlPanel.routing_panel.setOrigin(new DoublePoint(clickPosition));
   }

  // sets the destination click position as destination position for routing
  private void setDestinationClickPosition()
   {
    controlPanel.routing_panel.setDestination(new DoublePoint(clickPosition));
   }
   
  // sets the initial transformation
  public void initInitialView()
   {
    // set
    SpherePointTransformation transform = new SpherePointTransformation();
    // The view starts at these position and size values. Requires the map component, which is why
    // this runs only after it is created.
    transform.setPosition(0.0,30.0);
    transform.setSize(180.0);
    getMapRenderable().setTransformation(transform);
   }
   
  // returns the map components   
  public MapComponent getMapComponent()
   {
    return map_component;
   }
  
  // returns the mapRenderable
  public StreetMapRenderable getMapRenderable()
   {
    // The getters return null before init and after dispose.
    return (map_component != null) ? map_component.getMapRenderable() : null;
   } 
  
  // returns the map navigator
  public MapNavigator getMapNavigator()
   {
    return (map_component != null) ? map_component.getMapNavigator() : null;
   }
  
  // returns the feature database
  public FeatureDatabase getFeatureDatabase()
   {
    return (map_component != null) ? map_component.getFeatureDatabase() : null; 
   }
   
  // disposes
  public void dispose()
   {
    if (map_component != null)
     { 
      map_component.dispose();
      map_component = null;
     }
   }
   
  // returns true if disposed
  public boolean isDisposed()
   {
    // Also true before init.
    return map_component == null;
   } 
 }
