/*
 * Builds the SWT toolbar for map editing: a read-only combo of editable feature collections, then
 * save, reload, navigate, add feature, edit feature and edit points buttons. Each edit button
 * clears the map's interactions and installs one of three interaction objects owned here; navigate
 * restores the default interactions. setMapPanel must be called before initTheme and before any
 * button is used, because every handler reaches the map through map_panel. initTheme registers the
 * toolbar as a feature database listener and fills the combo; later collection added or removed
 * events refill it on the UI thread. enableEdit and updateTypeModel together decide which buttons
 * are enabled.
 */
package com.galrodor.map.geomap.app.MapVizard;

import com.galrodor.map.geomap.app.MapVizard.edit.AddFeatureInteractionSWT;
import com.galrodor.map.geomap.app.MapVizard.edit.EditFeatureInteractionSWT;
import com.galrodor.map.geomap.app.MapVizard.edit.FeatureTypeListener;
import com.galrodor.map.geomap.app.MapVizard.edit.FeatureTypePopup;
import com.galrodor.map.geomap.feature.FeatureCollection;
import com.galrodor.map.geomap.feature.FeatureDatabase;
import com.galrodor.map.geomap.feature.FeatureDatabaseEvent;
import com.galrodor.map.geomap.feature.FeatureDatabaseListener;
import com.galrodor.map.geomap.feature.model.FeatureDescription;
import com.galrodor.map.geomap.feature.model.FeatureTypeModel;
import com.galrodor.map.geomap.gui.edit.EditPointsInteraction;
import com.galrodor.map.geomap.util.ObjectEnumeration;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class GeoMapToolBar
  implements FeatureDatabaseListener
 {
  // swt widgets
  ToolBar tool_bar = null;
  /**
   * Set by setMapPanel; it is null while the constructor runs, which is why enableEdit checks it
   * before restoring the default interactions.
   */
  MapPanel map_panel = null;
  AddFeatureInteractionSWT add_feature_interaction = null;
  EditFeatureInteractionSWT edit_feature_interaction = null;
  EditPointsInteraction points_interaction = null;
  Combo source_combo = null;
  /**
   * Mirrors the enabled state of the edit widgets; enableEdit only touches the widgets when the
   * requested value differs from it.
   */
  boolean edit_enabled = false;

  ToolItem save_button = null;
  ToolItem add_feature_button = null;
  ToolItem edit_feature_button = null;
  ToolItem edit_points_button = null;

  /**
   * Feature types of the current edit collection; the add feature button stays disabled while this
   * is null.
   */
  FeatureTypeModel type_model = null;

  // creates a new toolbar
  public GeoMapToolBar(Composite parent)
   {
    add_feature_interaction = new AddFeatureInteractionSWT(parent.getShell());
    edit_feature_interaction = new EditFeatureInteractionSWT(parent.getShell());
    points_interaction = new EditPointsInteraction();

    tool_bar = new ToolBar(parent,SWT.NONE);
    // add edit combo
    source_combo = new Combo(tool_bar,SWT.READ_ONLY);
    // Gives the combo a 100 pixel width, which is then copied to the separator item that hosts it.
    source_combo.setSize(100,-1);
    source_combo.addSelectionListener(
      new SelectionAdapter()
       {
        public void widgetSelected(SelectionEvent e)
         {
          // Resets any enabled edit interaction before the edit collection changes under it.
          resetEditInteractions();
          int index = source_combo.getSelectionIndex();
          String name = source_combo.getItem(index);
          map_panel.getFeatureDatabase().setEditCollection(name);
         }
       }
     );
    source_combo.setToolTipText("Select source to edit");
    ToolItem tool_item = new ToolItem(tool_bar,SWT.SEPARATOR);
    // A separator item with a control embedded in it takes its width from setWidth, so the combo's
    // width is copied here before it is attached.
    tool_item.setWidth(source_combo.getSize().x);
    tool_item.setControl(source_combo);
    // save button 
    save_button = new ToolItem(tool_bar,SWT.PUSH);
    save_button.setImage(Utils.getUtils().getResourceImage("commit.png"));
    save_button.setToolTipText("Save changes");
    save_button.addSelectionListener(
      new SelectionAdapter()
       {
        public void widgetSelected(SelectionEvent e)
         {
          save();
         }
       }
     );
    // reload button 
    ToolItem tool_item1 = new ToolItem(tool_bar,SWT.PUSH);
    tool_item1.setImage(Utils.getUtils().getResourceImage("reload.png"));
    tool_item1.setToolTipText("Reload map data");
    tool_item1.addSelectionListener(
      new SelectionAdapter()
       {
        public void widgetSelected(SelectionEvent e)
         {
          resetEditInteractions();
          // Drops the loaded features first, so that requestLoading fetches the map data again
          // instead of keeping the old objects.
          map_panel.getFeatureDatabase().clearFeatures();
          map_panel.getMapComponent().requestLoading();
         }
       }
     );
    // separate
    ToolItem tool_item2 = new ToolItem(tool_bar,SWT.SEPARATOR);
    tool_item2.setWidth(5);
    // navigate button
    ToolItem tool_item3 = new ToolItem(tool_bar,SWT.PUSH);
    tool_item3.setImage(Utils.getUtils().getResourceImage("navigate.png"));
    tool_item3.setToolTipText("Navigate map");
    tool_item3.addSelectionListener(
      new SelectionAdapter()
       {
        public void widgetSelected(SelectionEvent e)
         {
          // Removes every installed interaction and turns the default navigation interactions back
          // on.
          map_panel.getMapComponent().clearInteractions();
          map_panel.getMapComponent().enableDefaultInteractions(true);
         }
       }
     );
    // add feature button
    add_feature_button = new ToolItem(tool_bar,SWT.PUSH);
    add_feature_button.setImage(Utils.getUtils().getResourceImage("pen-plus.png"));
    add_feature_button.setToolTipText("Add new feature");
    add_feature_button.addSelectionListener(
      new SelectionAdapter()
       {
        public void widgetSelected(SelectionEvent e)
         {
          map_panel.getMapComponent().clearInteractions();
          map_panel.getMapComponent().addMapInteraction(add_feature_interaction);
          // The popup lets the user pick a feature type, which is handed to the add interaction
          // that was just installed.
          openAddFeaturePopup();
         }
       }
     );
    // edit feature button
    edit_feature_button = new ToolItem(tool_bar,SWT.PUSH);
    edit_feature_button.setImage(Utils.getUtils().getResourceImage("pen.png"));
    edit_feature_button.setToolTipText("Edit feature");
    edit_feature_button.addSelectionListener(
      new SelectionAdapter()
       {
        public void widgetSelected(SelectionEvent e)
         {
          map_panel.getMapComponent().clearInteractions();
          map_panel.getMapComponent().addMapInteraction(edit_feature_interaction);
         }
       }
     );
    // edit points button 
    edit_points_button = new ToolItem(tool_bar,SWT.PUSH);
    edit_points_button.setImage(Utils.getUtils().getResourceImage("pen-points.png"));
    edit_points_button.setToolTipText("Edit feature points");
    edit_points_button.addSelectionListener(
      new SelectionAdapter()
       {
        public void widgetSelected(SelectionEvent e)
         {
          map_panel.getMapComponent().clearInteractions();
          map_panel.getMapComponent().addMapInteraction(points_interaction);
         }
       }
     );
    tool_bar.pack();
    // Set to true on purpose: enableEdit(false) only acts when the value changes, so this forces
    // every edit widget to start disabled.
    edit_enabled = true;
    enableEdit(false);
   }

  // init theme
  public void initTheme()
   {
    // Registers for database events, then fills the combo once from the current state of the
    // database.
    map_panel.getFeatureDatabase().addFeatureDatabaseListener(this);
    updateToolBar();
   }

  // saves changes
  public void save()
   {
    // create a dialog shell
    Shell save_dialog = new Shell(tool_bar.getShell(),SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
    // The dialog is opened before the save work starts and is updated in place once it ends; the
    // save runs synchronously in this method.
    save_dialog.setText("Saving Changes");
    GridLayout shell_layout = new GridLayout();
    save_dialog.setLayout(shell_layout);
    // message
    final Label label = new Label(save_dialog,SWT.NULL);
    label.setText("Please wait while saving map changes.");
    GridData grid_data = new GridData();
    grid_data.horizontalAlignment = GridData.CENTER;
    label.setLayoutData(grid_data);
    // okay button
    final Button button = new Button(save_dialog,SWT.NULL);
    button.setText("Ok");
    button.addSelectionListener(
      new SelectionAdapter()
       {
        public void widgetSelected(SelectionEvent e)
         {
          ((Button)e.widget).getShell().dispose();
         }
       }
     );
    // The Ok button stays disabled until the save has finished, so the dialog cannot be closed
    // while the save is still running.
    button.setEnabled(false);
    GridData grid_data1 = new GridData();
    grid_data1.horizontalAlignment = GridData.CENTER;
    button.setLayoutData(grid_data1);
    // open sized shell
    save_dialog.pack();
    save_dialog.open();
    // now process
    String error = null;
    try {
      resetEditInteractions();
      // After a successful editSave the features are cleared and reloaded, so the map shows the
      // stored data; any exception skips both steps.
      map_panel.getFeatureDatabase().editSave();
      map_panel.getFeatureDatabase().clearFeatures();
      map_panel.getMapComponent().requestLoading();
     }
    catch(Exception e)
     { 
      // Some exceptions carry no message, so the exception's toString is shown instead.
      error = (e.getMessage() != null) ? e.getMessage() : e.toString();
      e.printStackTrace();
     } 
    if (error == null)
     label.setText("Saving finished successfully.");
    else
     label.setText("Error when saving: " + error);
    button.setEnabled(true);
    // final call
    save_dialog.pack();
   }

  // for internal use   
  protected void resetEditInteractions()
   {
    // Only interactions that are currently enabled are reset.
    if (edit_feature_interaction.isEnabled())
     edit_feature_interaction.reset();
    if (add_feature_interaction.isEnabled())
     add_feature_interaction.reset();
    if (points_interaction.isEnabled())
     points_interaction.reset();
   }

  // enable / disable edit buttons
  protected void enableEdit(boolean value)
   {
    // Calls with an unchanged value do nothing.
    if (value != edit_enabled)
     {
      edit_enabled = value;
      // Disabling editing also switches the map back to navigation, unless no map panel is set
      // yet.
      if (edit_enabled == false)
       {
        if (map_panel != null)
         {
          map_panel.getMapComponent().clearInteractions();
          map_panel.getMapComponent().enableDefaultInteractions(true);
         }
       }
      source_combo.setEnabled(edit_enabled);
      save_button.setEnabled(edit_enabled);
      // Add feature additionally needs a type model, because its popup lists the types of that
      // model.
      add_feature_button.setEnabled(edit_enabled && type_model != null);
      edit_feature_button.setEnabled(edit_enabled);
      edit_points_button.setEnabled(edit_enabled);
     }
   }
   
  // opens the popup that selects feature type
  protected void openAddFeaturePopup()
   {
    // determine parent location
    Rectangle bounds = add_feature_button.getBounds();
    // Converts the button's toolbar-relative bounds to screen coordinates; adding bounds.height
    // below places the popup just under the button.
    Point p = add_feature_button.getParent().toDisplay(bounds.x,bounds.y);
    // access edit collection
    FeatureCollection collection = map_panel.getFeatureDatabase().getEditCollection();
    // create popup menu and fill
    FeatureTypePopup add_feature_popup = new FeatureTypePopup(tool_bar,type_model,collection.getEditGrants());
    add_feature_popup.addFeatureTypeListener(
      new FeatureTypeListener()
       {
        public void featureTypeSelected(FeatureDescription description)
         {
          // The selected type becomes the one the add interaction creates.
          add_feature_interaction.setFeatureDescription(description);
         }
       }
     );
    // popup menu
    add_feature_popup.popup(p.x,p.y + bounds.height);
   }
  
  // updates (syncrhonizes swt gui) the toolbar   
  protected void updateToolBar()
   {
    // After dispose the combo reference is null, so late refreshes return here without doing
    // anything.
    if (source_combo != null)
     {
      // refill combo in toolbar
      source_combo.removeAll();
      FeatureDatabase db = map_panel.getFeatureDatabase();
      if (db != null)
       {
        // Holds the database lock while reading the collections and the edit collection, so both
        // are read as one consistent state.
        synchronized(db)
         { 
          ObjectEnumeration collection_enum = db.getFeatureCollections();
          FeatureCollection collection;
          for(;;)
           {
            // The enumeration signals its end by returning null.
            collection = (FeatureCollection)collection_enum.nextObject();
            if (collection == null) 
             break;
            if (collection.isEditable() == true)
             source_combo.add(collection.getName());
           }
          collection = db.getEditCollection();
          // With no edit collection yet, the first editable one is chosen; for example editable A,
          // read-only B and editable C give the combo items A and C, and A becomes the edit
          // collection.
          if (collection == null)
           {
            if (source_combo.getItemCount() > 0)
             {
              source_combo.select(0);
              db.setEditCollection(source_combo.getItem(0));
             }
           }
          else
           {
            int index = source_combo.indexOf(collection.getName());
            source_combo.select(index);
           }
         }
        // Editing is only possible while at least one editable collection exists.
        enableEdit(source_combo.getItemCount() > 0);
        updateTypeModel();
       }
      tool_bar.pack();
     } 
   }
   
  // updates the type model
  protected void updateTypeModel()
   {
    FeatureCollection collection = map_panel.getFeatureDatabase().getEditCollection();
    if (collection != null)
     type_model = collection.getFeatureTypeModel();
    if (type_model != null)
     { 
      // While editing is disabled the button is left as enableEdit set it.
      if (edit_enabled == true)
       add_feature_button.setEnabled(true);
     } 
    else
     add_feature_button.setEnabled(false);
   }
   
  // from feature DatabaseListener
  public void handleFeatureDatabaseEvent(FeatureDatabaseEvent event)
   {
    // Only collection events refresh the toolbar. The refresh is posted with asyncExec so that
    // it runs on the UI thread whatever thread sent the event, and it is skipped once the toolbar
    // is disposed or released.
    if (event.type == FeatureDatabaseEvent.TYPE_COLLECTION_ADDED || event.type == FeatureDatabaseEvent.TYPE_COLLECTION_REMOVED)
     if (tool_bar != null && tool_bar.isDisposed() == false)
      tool_bar.getDisplay().asyncExec( new Runnable()
        {
         public void run()
          {
           updateToolBar();
          }
        }
      );
   }
   
  // sets the map panel
  public void setMapPanel(MapPanel map_panel)
   {
    this.map_panel = map_panel;
    // Only the add and edit interactions receive the panel; the points interaction is not given
    // it.
    add_feature_interaction.setMapPanel(map_panel);
    edit_feature_interaction.setMapPanel(map_panel);
   }

  // returns the swt toolbar widget   
  public ToolBar getSWTToolBar()
   {
    return tool_bar;
   }

  // disposes the toolbar
  public void dispose()
   {
    // Only drops references and does not dispose the widgets; the null toolbar and combo make
    // later database events and refreshes skip their work.
    tool_bar = null;
    map_panel = null;
    add_feature_interaction = null;
    edit_feature_interaction = null;
    points_interaction = null;
    source_combo = null;
    edit_enabled = false;
    save_button = null;
    add_feature_button = null;
    edit_feature_button = null;
    edit_points_button = null;
    type_model = null;
   }  
 }
