/*
 * Builds a side panel where the user moves, zooms and rotates the map, or types a position or
 * scale. Buttons forward fixed navigator commands. The text fields are parsed when Return is
 * pressed and written into the navigator's transformation, while navigation events write the
 * current transformation back into those same fields. Loader events from the feature database
 * rebuild a go-to list whose entries fit the view to a loader's bounding box. The constructor only
 * builds widgets, so setMapPanel must be called before initTheme and before any user interaction,
 * because every handler reaches the map through map_panel.
 */
package com.galrodor.map.geomap.app.MapVizard;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.feature.FeatureDatabaseEvent;
import com.galrodor.map.geomap.feature.FeatureDatabaseListener;
import com.galrodor.map.geomap.feature.loader.FeatureLoader;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.gui.MapNavigator;
import com.galrodor.map.geomap.gui.NavigationEvent;
import com.galrodor.map.geomap.gui.NavigationListener;
import com.galrodor.map.geomap.gui.control.MapControllerInteraction;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.util.ObjectEnumeration;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class NavigationPanel implements NavigationListener, FeatureDatabaseListener, KeyListener
{
	/**
	 * Root container created by initComponents; every widget of the panel is its child.
	 */
	Composite composite = null;
	
	/**
	 * Stays null until setMapPanel is called; all listeners read the navigator, the feature
	 * database and the map component through it at event time.
	 */
	MapPanel map_panel = null;

	/**
	 * Holds latitude, longitude and size in one line, separated by tabs when filled by
	 * updateNavigationTextFields.
	 */
	Text pos_text = null;
	/**
	 * Holds the transformation's y value.
	 */
	Text lat_text = null;
	/**
	 * Holds the transformation's x value.
	 */
	Text long_text = null;
	/**
	 * Metric view size written with a unit suffix, such as 300m or 2km, in the form
	 * stringToMetricSize accepts.
	 */
	Text size_text = null;
	
	/**
	 * Full loader names in enumeration order. Combo row i maps to entry i, or to entry i-1 when an
	 * All row is prepended.
	 */
	Vector go_to_names = new Vector( );
	Combo go_to_combo = null;
	
	NumberFormat format_2 = null;
	
    /**
     * Only the formatter and widgets are prepared here; map_panel is still null at this point.
     */
    public NavigationPanel( Composite parent, int style )
    {
    	// Locale.US makes the decimal separator a dot regardless of the default locale.
    	format_2 = NumberFormat.getInstance(Locale.US);
    	format_2.setMaximumFractionDigits( 2 );

        initComponents( parent, style );
    }
        
    
    public void setMapPanel( MapPanel new_map_panel )
    {
    	map_panel = new_map_panel;
    }
    
    
    /**
     * Registers for navigation and feature-database events, then seeds the fields from the
     * renderable's current transformation. The go-to combo stays empty until a loader-added or
     * loader-removed event arrives after this registration.
     */
    public void initTheme( )
    {
    	map_panel.getMapNavigator().addNavigationListener( this );
    	
    	map_panel.getFeatureDatabase().addFeatureDatabaseListener( this );
    	
    	updateNavigationTextFields( map_panel.getMapRenderable().getTransformation( ) );
    }
    
	
	public Composite getComposite()
	{
		return composite;
	}
	
	
	/**
	 * Builds every widget with FormLayout. The command given to each
	 * NavigationCommandActionListener is passed unchanged to navigateCommand.
	 */
	public void initComponents( Composite parent, int style )
	{
		// Sets a 5-pixel margin on every side of the form.
		composite = new Composite( parent, style );
		FormLayout layout = new FormLayout( );
		layout.marginTop = 5;
		layout.marginLeft = 5;
		layout.marginRight = 5;
		layout.marginBottom = 5;

		composite.setLayout( layout );
		
		
		
		// Nine direction buttons form a 3x3 grid with home in the centre; each listener carries
		// one fixed MapNavigator command.
		Button button_home = new Button( composite, SWT.NONE );
		button_home.setImage( Utils.getUtils().getResourceImage("home.png") );
		button_home.addSelectionListener( new NavigationCommandActionListener( MapNavigator.NAV_HOME ) );

		
		Button button_up = new Button( composite, SWT.NONE );
		button_up.setImage( Utils.getUtils().getResourceImage("up.png") );
		button_up.addSelectionListener( new NavigationCommandActionListener( MapNavigator.NAV_MOVE_UP ) );

		Button button_left = new Button( composite, SWT.NONE );
		button_left.setImage( Utils.getUtils().getResourceImage("left.png") );
		button_left.addSelectionListener( new NavigationCommandActionListener( MapNavigator.NAV_MOVE_LEFT ) );


		Button button_right = new Button( composite, SWT.NONE );
		button_right.setImage( Utils.getUtils().getResourceImage("right.png") );
		button_right.addSelectionListener( new NavigationCommandActionListener( MapNavigator.NAV_MOVE_RIGHT ) );
	
		Button button_down = new Button( composite, SWT.NONE );
		button_down.setImage( Utils.getUtils().getResourceImage("down.png") );
		button_down.addSelectionListener( new NavigationCommandActionListener( MapNavigator.NAV_MOVE_DOWN ) );
		

		Button button_up_left = new Button( composite, SWT.NONE );
		button_up_left.setImage( Utils.getUtils().getResourceImage("up_left.png") );
		button_up_left.addSelectionListener( new NavigationCommandActionListener( MapNavigator.NAV_MOVE_UPLEFT ) );

		Button button_up_right = new Button( composite, SWT.NONE );
		button_up_right.setImage( Utils.getUtils().getResourceImage("up_right.png") );
		button_up_right.addSelectionListener( new NavigationCommandActionListener( MapNavigator.NAV_MOVE_UPRIGHT ) );

		Button button_down_left = new Button( composite, SWT.NONE );
		button_down_left.setImage( Utils.getUtils().getResourceImage("down_left.png") );
		button_down_left.addSelectionListener( new NavigationCommandActionListener( MapNavigator.NAV_MOVE_DOWNLEFT ) );

		Button button_down_right = new Button( composite, SWT.NONE );
		button_down_right.setImage( Utils.getUtils().getResourceImage("down_right.png") );
		button_down_right.addSelectionListener( new NavigationCommandActionListener( MapNavigator.NAV_MOVE_DOWNRIGHT ) );


		FormData form_data;
		
        // Grid rule: each button attaches its top to the button above it and its left to its
        // neighbour, and FormAttachment(0) pins the first row and the first column to the form
        // edge.
        form_data = new FormData( );
        form_data.top = new FormAttachment( 0 );
        form_data.left = new FormAttachment( 0 );
        button_up_left.setLayoutData( form_data );

        form_data = new FormData( );
        form_data.top = new FormAttachment( 0 );
        form_data.left = new FormAttachment( button_up_left );
        button_up.setLayoutData( form_data );
        
        form_data = new FormData( );
        form_data.top = new FormAttachment( 0 );
        form_data.left = new FormAttachment( button_up );
        button_up_right.setLayoutData( form_data );
        
        form_data = new FormData( );
        form_data.top = new FormAttachment( button_up_left );
        form_data.left = new FormAttachment( 0 );
        button_left.setLayoutData( form_data );

        form_data = new FormData( );
        form_data.top = new FormAttachment( button_up );
        form_data.left = new FormAttachment( button_left );
        button_home.setLayoutData( form_data );
        
        form_data = new FormData( );
        form_data.top = new FormAttachment( button_up_right );
        form_data.left = new FormAttachment( button_home );
        button_right.setLayoutData( form_data );
        
        form_data = new FormData( );
        form_data.top = new FormAttachment( button_left );
        form_data.left = new FormAttachment( 0 );
        button_down_left.setLayoutData( form_data );
        
        // The bottom row hangs from the middle row's buttons, so down sits beneath home by being
        // placed right of button_left.
        form_data = new FormData( );
        form_data.top = new FormAttachment( button_left );
        form_data.left = new FormAttachment( button_left );
        button_down.setLayoutData( form_data );
        
        form_data = new FormData( );
        form_data.top = new FormAttachment( button_right );
        form_data.left = new FormAttachment( button_down );
        button_down_right.setLayoutData( form_data );
        
        
        
        //
        // zoom buttons
        //
        
		Button button_zoom_in = new Button( composite, SWT.NONE );
		button_zoom_in.setImage( Utils.getUtils().getResourceImage("zoom_in.png") );
		button_zoom_in.addSelectionListener( new NavigationCommandActionListener( MapNavigator.NAV_ZOOM_IN ) );

		Button button_zoom_out = new Button( composite, SWT.NONE );
		button_zoom_out.setImage( Utils.getUtils().getResourceImage("zoom_out.png") );
		button_zoom_out.addSelectionListener( new NavigationCommandActionListener( MapNavigator.NAV_ZOOM_OUT ) );

		
		// The key listener lets Return apply a typed size through keyPressed.
		size_text = new Text( composite, SWT.BORDER );
		size_text.addKeyListener( this );
		
        form_data = new FormData( );
        // The zoom row sits 10 pixels below the grid; the text field below uses 15, which sets it
        // 5 pixels lower than the buttons beside it.
        form_data.top = new FormAttachment( button_down, 10, SWT.BOTTOM );
        form_data.left = new FormAttachment( 0 );
        button_zoom_out.setLayoutData( form_data );

        form_data = new FormData( );
        form_data.top = new FormAttachment( button_down, 15, SWT.BOTTOM );
        form_data.left = new FormAttachment( button_zoom_out );
        size_text.setLayoutData( form_data );

        form_data = new FormData( );
        form_data.top = new FormAttachment( button_down, 10, SWT.BOTTOM );
        form_data.left = new FormAttachment( size_text );
        button_zoom_in.setLayoutData( form_data );
        

		Button button_turn_left = new Button( composite, SWT.NONE );
		button_turn_left.setImage( Utils.getUtils().getResourceImage("turn_left.png") );
		button_turn_left.addSelectionListener( new NavigationCommandActionListener( MapNavigator.NAV_TURN_LEFT ) );

		Button button_north = new Button( composite, SWT.NONE );
		button_north.setImage( Utils.getUtils().getResourceImage("north.png") );
		button_north.addSelectionListener( new NavigationCommandActionListener( MapNavigator.NAV_SET_NORTH ) );

		Button button_turn_right = new Button( composite, SWT.NONE );
		button_turn_right.setImage( Utils.getUtils().getResourceImage("turn_right.png") );
		button_turn_right.addSelectionListener( new NavigationCommandActionListener( MapNavigator.NAV_TURN_RIGHT ) );

        form_data = new FormData( );
        // With no alignment given, the top edge attaches 10 pixels below zoom_in, so the turn row
        // follows the zoom row.
        form_data.top = new FormAttachment( button_zoom_in, 10 );
        form_data.left = new FormAttachment( 0 );
        button_turn_left.setLayoutData( form_data );
        
        form_data = new FormData( );
        form_data.top = new FormAttachment( button_zoom_in, 10 );
        form_data.left = new FormAttachment( button_turn_left );
        button_north.setLayoutData( form_data );
        
        form_data = new FormData( );
        form_data.top = new FormAttachment( button_zoom_in, 10 );
        form_data.left = new FormAttachment( button_north );
        button_turn_right.setLayoutData( form_data );

        
        //
        // position infos (center point etc)
        //

        
		Label pos_label = new Label( composite, SWT.NONE );
		pos_label.setText( "Position:" );
		
		Label lat_label = new Label( composite, SWT.NONE );
		lat_label.setText( "Latitude:" );

		Label long_label = new Label( composite, SWT.NONE );
		long_label.setText( "Longitude:" );

		// Allows up to 64 characters, enough for three formatted numbers with separators.
		pos_text = new Text( composite, SWT.BORDER | SWT.SINGLE );
		pos_text.setTextLimit( 64 );
		pos_text.addKeyListener( this );
		
        form_data = new FormData( );
        form_data.top = new FormAttachment( button_north, 10 );
        form_data.left = new FormAttachment( 0 );
        // Tying each label's right edge to long_label's right gives Position: and Latitude: the
        // same width as Longitude:.
        form_data.right = new FormAttachment( long_label, 0, SWT.RIGHT );
        pos_label.setLayoutData( form_data );
		
        form_data = new FormData( );
        form_data.top = new FormAttachment( pos_label, 3, SWT.BOTTOM );
        form_data.left = new FormAttachment( 0 );
        // An attachment at 100 percent stretches the position field across the full panel width.
        form_data.right = new FormAttachment( 100 );
        pos_text.setLayoutData( form_data );
		
		
		lat_text = new Text( composite, SWT.BORDER | SWT.SINGLE );
		lat_text.setTextLimit( 30 );
		lat_text.addKeyListener( this );

		long_text = new Text( composite, SWT.BORDER | SWT.SINGLE );
		long_text.setTextLimit( 30 );
		long_text.addKeyListener( this );
		
        form_data = new FormData( );
        form_data.top = new FormAttachment( pos_text, 10 );
        form_data.left = new FormAttachment( 0 );
        form_data.right = new FormAttachment( long_label, 0, SWT.RIGHT );
        lat_label.setLayoutData( form_data );
		
        form_data = new FormData( );
        form_data.top = new FormAttachment( lat_label, 10 );
        form_data.left = new FormAttachment( 0 );
        long_label.setLayoutData( form_data );
		
        form_data = new FormData( );
        // Both fields align their bottom 3 pixels below their label's bottom and start 5 pixels
        // right of lat_label, whose width matches long_label, so the two fields stack in one
        // column.
        form_data.bottom = new FormAttachment( lat_label, 3, SWT.BOTTOM );
        form_data.left = new FormAttachment( lat_label, 5 );
        lat_text.setLayoutData( form_data );
		
        form_data = new FormData( );
        form_data.bottom = new FormAttachment( long_label, 3, SWT.BOTTOM );
        form_data.left = new FormAttachment( lat_label, 5 );
        long_text.setLayoutData( form_data );

        
        //
        // "go to" box
        //

		Label go_to_label = new Label( composite, SWT.NONE );
		go_to_label.setText( "Go To:" );
		
		// Read-only, so only entries added by updateGoToCombo can be picked.
		go_to_combo = new Combo( composite, SWT.READ_ONLY );
		go_to_combo.addSelectionListener( new SelectionAdapter( )
		    		{
		                public void widgetSelected( SelectionEvent e )
		                {
		            	    // Turns the picked row into a bounding box filled in place. With two
		            	    // or more loaders, row 0 is All and covers the whole database, and the
		            	    // other rows shift down by one. Example: loaders a and b show All, a,
		            	    // b, and picking row 2 becomes index 1, which is b. With a single
		            	    // loader, row 0 is that loader.
		            	    BoundingBox bb = new BoundingBox( );
		            	    int index = go_to_combo.getSelectionIndex( );
		            	    go_to_combo.clearSelection( );
		            	    
		            	    if( go_to_names.size() >= 2 )
		            	    {
		            	    	// "All" entry - assume first
		                	    if( index == 0 )
		                	    {
		                	    	map_panel.getFeatureDatabase().getBoundingBox( bb );
		            	    		
		            	    		Debug.output( "Set view bounding box to "+bb.x+", "+bb.y+" -> "+(bb.x+bb.dx)+", "+(bb.y+bb.dy) );
		            	    		map_panel.getMapNavigator().displayBoundingBox( bb );
		            	   	    	// Returning here keeps the per-loader branch below from
		            	   	    	// running for All.
		            	   	    	return;
		                	    }
		                	    
		                	    index--;
		            	    }
		            	    
		            	    // The lookup uses the full name from go_to_names rather than the combo
		            	    // text, because the displayed labels are clipped.
		            	    String name = (String) go_to_names.elementAt( index );
		            	    FeatureLoader loader = map_panel.getFeatureDatabase().getFeatureLoader( name );
		            	    loader.getBoundingBox( bb );
	            	    		Debug.output( "Set view bounding box to "+bb.x+", "+bb.y+" -> "+(bb.x+bb.dx)+", "+(bb.y+bb.dy) );
	            	    		map_panel.getMapNavigator().displayBoundingBox( bb );
		                }
		    		} );
		
        form_data = new FormData( );
        form_data.top = new FormAttachment( long_label, 10 );
        form_data.left = new FormAttachment( 0 );
        go_to_label.setLayoutData( form_data );

        form_data = new FormData( );
        form_data.top = new FormAttachment( long_label, 5 );
        form_data.left = new FormAttachment( long_text, 0, SWT.LEFT );
        form_data.right = new FormAttachment( long_text, 0, SWT.RIGHT );
        go_to_combo.setLayoutData( form_data );
        
		Label control_label = new Label( composite, SWT.NONE );
		control_label.setText( "Control:" );

		Combo control_combo = new Combo( composite, SWT.READ_ONLY );
		// Row 0 is Rubberband and row 1 is Drag to Move; row 0 is selected to start.
		control_combo.setItems( new String[]{ "Rubberband", "Drag to Move" } );
		control_combo.select( 0 );
		control_combo.addSelectionListener( new SelectionAdapter( )
    									{
											public void widgetSelected( SelectionEvent e )
											{
								 		    	   // When no interaction exists, the choice is ignored
								 		    	   // while the combo still displays it.
								 		    	   MapControllerInteraction interaction = map_panel.getMapComponent().getControllerInteraction( );
								                   if( interaction != null )
								                   {
							            	    	// Any row above 0 enables dragging, so picking Drag
							            	    	// to Move at index 1 gives true.
							            	    	boolean enable_drag_to_move = (((Combo)e.widget).getSelectionIndex() > 0);
								                	interaction.enableDragToMove( enable_drag_to_move );
								                   }
											}
										} );

        form_data = new FormData( );
        form_data.top = new FormAttachment( go_to_label, 10 );
        form_data.left = new FormAttachment( 0 );
        control_label.setLayoutData( form_data );

        form_data = new FormData( );
        form_data.top = new FormAttachment( go_to_combo, 5 );
        form_data.left = new FormAttachment( go_to_combo, 0, SWT.LEFT );
        control_combo.setLayoutData( form_data );
        
	}
	

    /**
     * Converts a number with a km or m suffix into meters. km is tested first because it also ends
     * in m. Examples: 2.5km gives 1000 * 2.5 = 2500, and 300m gives 300. Text with no unit throws,
     * as does trailing whitespace such as "3km ", because it no longer ends in a unit.
     * Double.parseDouble throws NumberFormatException when the number part is bad or empty, as in
     * "km".
     */
    protected double stringToMetricSize( String metric_string ) throws Exception
    {
    	double size;
    	if( metric_string.endsWith("km") )
    	{
    		size = 1000 * Double.parseDouble( metric_string.substring( 0, metric_string.length()-2 ) );
    	}
    	else if( metric_string.endsWith("m") )
    	{
    		size = Double.parseDouble( metric_string.substring( 0, metric_string.length()-1 ) );
    	}
    	else
    	{
    		throw new Exception( "unknown or missing unit in metric size string" );
    	}
    	
        return size;
    }    
    
    
    /**
     * Switches to km from 1000 upward, then rounds half up to a whole unit by adding 0.5 and
     * truncating. Examples: 1500 becomes 1.5 + 0.5 = 2.0, which gives 2km, while 999.6 stays in
     * meters because the unit is chosen before rounding, giving 1000m. Fractions of a km are lost,
     * so pressing Return in an unedited size field can change the size, for example from 2.4 km to
     * 2 km.
     */
    protected String metricSizeToString( double size )
    {
    	String unit = "m";
    	if( size >= 1000 )
    	{
    		unit = "km";
    		size /= 1000;
    	}

    	return Integer.toString( (int) (0.5 + size) ) + unit;
    }
    
    
    /**
     * Writes position y as latitude and x as longitude using format_6_us. It then builds pos_text
     * from those already formatted texts plus the raw size, joined by tabs, in the latitude,
     * longitude, size order that keyPressed reads back as positions 0, 1 and 2.
     */
    protected void updateNavigationTextFields( DrawPointTransformation transform )
    {
        DoublePoint position = transform.getPosition( );
        
        lat_text.setText( Utils.format_6_us.format( position.y ) );
        long_text.setText( Utils.format_6_us.format( position.x ) );
        pos_text.setText( lat_text.getText()+"\t"+long_text.getText()+"\t"+Utils.format_6_us.format( transform.getSize() ) );

        // The metric size in meters feeds size_text, separate from getSize, which appears only in
        // pos_text.
        double metric_size = transform.getMetricSize( );
        size_text.setText( metricSizeToString( metric_size ) );
    }

    /**
     * Refreshes the fields for both intermediate and final transforms so they follow a move as it
     * happens; any other event type leaves them as they are.
     */
    public void handleNavigationEvent( NavigationEvent event )
    {
        if( event.type == NavigationEvent.TYPE_INTERMEDIATE_TRANSFORM || event.type == NavigationEvent.TYPE_NEW_TRANSFORM )
        {
            updateNavigationTextFields( event.transform );
        }
    }    
    

    /**
     * Rebuilds the name list from the database's loader enumeration, which signals its end by
     * returning null, then rebuilds the combo. The All row is added only for two or more loaders,
     * which matches the index shift in the go-to listener.
     */
    protected void updateGoToCombo( )
    {
        ObjectEnumeration loaders =  map_panel.getFeatureDatabase().getFeatureLoaders( );

        // Clearing before refilling makes removed loaders disappear from the list.
        go_to_names.removeAllElements( );
        for( ;; )
        {
        	FeatureLoader loader = (FeatureLoader) loaders.nextObject( );
            if( loader == null )
                break;
            
            go_to_names.add( loader.getName( ) );
        }
        
        go_to_combo.removeAll( );
        if( go_to_names.size() >= 2 )
        {
        	go_to_combo.add( "All" );
        }
        for( int i=0; i<go_to_names.size( ); i++ )
        {
        	String name = (String) go_to_names.elementAt( i );
    		// Only the displayed label is clipped; go_to_names keeps the full name needed for
    		// lookups.
    		go_to_combo.add( Utils.clipString( name, 20, 40 ) );
        }
    }
    
    
    public void handleFeatureDatabaseEvent( FeatureDatabaseEvent event )
    {
        // Only loader events rebuild the go-to list.
        if( event.type == FeatureDatabaseEvent.TYPE_LOADER_ADDED ||
            event.type == FeatureDatabaseEvent.TYPE_LOADER_REMOVED )
        {
        	updateGoToCombo( );
        }
    }
    
    
    /**
     * Reacts only to carriage return. The field that sent the event parses its own text and pushes
     * the changed transformation back through setTransformation. Parse failures are swallowed, so
     * the map stays put and the typed text remains in the field.
     */
    @Override
	public void keyPressed( KeyEvent event )
    {
        if( event.character == '\r' )
        {
	        if( event.widget == pos_text )
	        {	
	        	String pos_str = pos_text.getText( );
	            try
	            {
	            	// positions 0, 1 and 2 hold latitude, longitude and size; an empty latitude or
	            	// longitude aborts without touching the map.
	            	String[] positions = Utils.getPositions( pos_str.trim( ) );

	            	if( positions[ 0 ].isEmpty( ) || positions[ 1 ].isEmpty( ) )
	            	{
	                	return;
	            	}

	            	// NumberFormat.parse reads the longest valid prefix, so 12.5abc is read as
	            	// 12.5, and it throws ParseException only when no number starts the text.
	            	double y = Utils.format_6_us.parse( positions[ 0 ] ).doubleValue();
	            	double x = Utils.format_6_us.parse( positions[ 1 ] ).doubleValue();
	            	
	                DrawPointTransformation transform = map_panel.getMapNavigator().getTransformation( );
	                transform.setPosition( x, y );
	                transform.setSize( 0.005 );
	                
	                // A third value replaces the size. When it is missing, size becomes 0.005, so
	                // entering only a position also resets the zoom, unlike the latitude and
	                // longitude fields, which keep the current size.
	                if( ! positions[ 2 ].isEmpty( ) )
	                {
	                	transform.setSize( Utils.format_6_us.parse( positions[ 2 ] ).doubleValue( ) );
	                }
	                else
	                {
	                	transform.setSize( 0.005 );
	                }

	                map_panel.getMapNavigator().setTransformation( transform );
	            }
	            catch( Exception e )
	            {
	            	// A malformed position leaves the map unchanged.
	            	return;
	            }
	        }
	        
	        // The event comes from a single widget, so at most one of these three blocks runs per
	        // key press.
	        if( event.widget == lat_text || event.widget == long_text )
	        {
	            // User strikes Return in position fields => Update map!
	            
	            String lat_str = lat_text.getText();
	            String long_str = long_text.getText();
	            try
	            {
	            	// Both fields are read together, so Return in either one applies the current
	            	// contents of both.
	            	double y = Utils.format_6_us.parse( lat_str ).doubleValue();
	            	double x = Utils.format_6_us.parse( long_str ).doubleValue();
	            	
	                DrawPointTransformation transform = map_panel.getMapNavigator().getTransformation( );
	                transform.setPosition( x, y );

	                map_panel.getMapNavigator().setTransformation( transform );
	            }
	            catch( Exception e )
	            {
	            	return;
	            }
	        }
	        
	        if( event.widget == size_text )
	        {
	            // User strikes Return in size field => Update map!
	            
	        	String size_str = size_text.getText( );
	            try
	            {
	                // A missing or unknown unit throws here, and the empty catch below ignores it.
	                double size = stringToMetricSize( size_str );
	            		
	                DrawPointTransformation transform = map_panel.getMapNavigator().getTransformation( );
	                // Only the metric size changes; the position is kept.
	                transform.setMetricSize( size );

	                map_panel.getMapNavigator().setTransformation( transform );
	            }
	            catch( Exception e )
	            {
	            }
	        }
        }
    }
	

    /**
     * Required by KeyListener; all work happens on key press.
     */
    @Override
	public void keyReleased( KeyEvent event )
    {
    }
    
	
	
	// navigation 
	
    class NavigationCommandActionListener extends SelectionAdapter
    {
    	/**
    	 * MapNavigator command constant fixed when the button is built.
    	 */
    	int command;
    	
    	public NavigationCommandActionListener( int command )
    	{
    		this.command = command;
    	}
    	
        /**
         * map_panel is read at click time, so buttons created before setMapPanel still work once
         * it has been called.
         */
        public void widgetSelected( SelectionEvent e )
        {
	   		map_panel.getMapNavigator().navigateCommand( command );
        }
    }
    
	
}
