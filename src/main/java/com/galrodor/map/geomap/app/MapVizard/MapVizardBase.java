/*
 * Builds and runs the main SWT window of a map viewer: run parses the command line, init sets up
 * resource lookup, the display, the ini settings and the widgets, and then the event loop runs
 * until the shell is disposed. Files chosen in menus, given with -file or remembered from the last
 * session all go through openFiles, which picks a feature loader by file suffix and hands it to
 * the map panel's feature database. Theme, projection and background choices are joined into one
 * config string that setConfig loads into the map panel. Window geometry, options, recent files
 * and open maps are read from an ini file at startup and written back when the shell is disposed.
 */
package com.galrodor.map.geomap.app.MapVizard;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.app.MapVizard.ext.EditExtension;
import com.galrodor.map.geomap.app.MapVizard.ext.GPXRouteMatcherExtension;
import com.galrodor.map.geomap.app.MapVizard.ext.NativeEBMDLoaderExtension;
import com.galrodor.map.geomap.feature.FeatureDatabase;
import com.galrodor.map.geomap.feature.FeatureDatabaseEvent;
import com.galrodor.map.geomap.feature.FeatureDatabaseListener;
import com.galrodor.map.geomap.feature.ebmd.EBMDFeatureLoader;
import com.galrodor.map.geomap.feature.ebmd.EBMDNativeGuidanceFeatureLoader;
import com.galrodor.map.geomap.feature.gdf.GDFFeatureLoader;
import com.galrodor.map.geomap.feature.gpx.GPXFeatureLoader;
import com.galrodor.map.geomap.feature.loader.FeatureLoader;
import com.galrodor.map.geomap.feature.mapinfo.MifFeatureLoader;
import com.galrodor.map.geomap.feature.osm.OSMFeatureLoaderFile;
import com.galrodor.map.geomap.feature.smd.SMDFeatureLoader;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.util.ObjectEnumeration;
import com.galrodor.map.geomap.util.io.FileDataReader;
import com.galrodor.map.geomap.util.locator.FileLocator;
import com.galrodor.map.geomap.util.locator.SDFLoader;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.locator.awt.AWTHttpResourceLocator;
import com.galrodor.map.geomap.util.locator.awt.AWTSDFLoader;
import com.galrodor.sdf.SDFNode;
import com.galrodor.sdf.SDFWriter;
import com.galrodor.sdf.parser.SDFParser;
import com.galrodor.sdf.util.CommandLineArgs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.Authenticator;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ArmEvent;
import org.eclipse.swt.events.ArmListener;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;

/**
 * Holds all window state in fields shared by the menu listeners. Optional features (editing, route
 * matching, the native loader) appear only when the matching extension field is non-null before
 * initComponents runs, and no code in this class gives them a non-null value.
 */
public class MapVizardBase
{
	/**
	 * Cap on the recent-files list; appendRecentFile trims the list to this size after each
	 * insert.
	 */
	static final int MAX_RECENT_FILES = 20;
	/**
	 * Settings file read by loadIniFile and rewritten by storeIniFile, named relative to the
	 * process working directory, not the resource paths.
	 */
	static final String INI_FILE = "MapVizard.ini";
	/**
	 * Loaded through sdf_loader, so it is found on the resource paths; openFiles and newFile put
	 * the file key into a clone of one of its per-format sub-nodes, such as gpxLoadConfig.
	 */
	static final String LOAD_CONFIG = "load_config.cfg";
	
	/**
	 * Starting width of the control panel; resized keeps whatever width the panel has, and only a
	 * sash release changes it.
	 */
	static final int INIT_CONTROL_PANEL_WIDTH = 220;
	/**
	 * Width of the divider in pixels; the map panel starts this far right of the control panel's
	 * edge.
	 */
	static final int SASH_WIDTH = 3;
	/**
	 * Closest the sash may come to either side of the main area, in pixels.
	 */
	static final int SASH_LIMIT = 100;
	
	protected String default_theme;

	/**
	 * Label/file pairs: even indexes are menu labels, odd indexes the config files stored in
	 * theme. The View menu builds one radio item per pair, so both halves must stay together.
	 */
	protected String [] themes =
		new String [] { "Stuttgart", "theme_stuttgart.cfg", "Moutain",
					 	"theme_mountain.cfg", "ikiNokta", "theme_ikinokta.cfg",
					 	"Micro", "theme_micro.cfg", "OSM", "theme_osm.cfg",
					 	"OSM Night", "theme_osm_night.cfg", "OSM Outdoor", "theme_osm_outdoor.cfg",
					 	"OSM Google", "theme_osm_google.cfg", "OSM Black/White", "theme_osm_blackwhite.cfg" };

	/**
	 * Label/file pairs like themes; setBackground also matches the labels here against a
	 * background's recommended projection.
	 */
	protected String [] projections =
		new String [] { "Equirectangular", "proj_equirectangular.cfg",
					 	"Mercator", "proj_mercator.cfg",
					 	"Orthographic", "proj_orthographic.cfg" };

	/**
	 * Triples of label, config file and recommended projection label. The first triple has a null
	 * file and a null projection, and a null background adds no part in updateConfig. Radio items
	 * carry the label, and setBackground turns it back into the file.
	 */
	protected String [] backgrounds =
		new String [] { "None", null, null /* no background */,
						"OpenStreetMap", "background_osm.cfg", "Mercator",
						"Global Mosaic (Landsat 7)", "background_globalmosaic.cfg", "Equirectangular",
						"Blue Marble January", "background_bluemarble_jan.cfg", "Equirectangular",
						"Blue Marble July", "background_bluemarble_jul.cfg", "Equirectangular",
						"Daily Planet", "background_dailyplanet.cfg", "Equirectangular" };
				 	  
	/**
	 * Currently chosen config files. loadIniFile fills theme and projection, and initViewMenu
	 * calls equals on them, so both must be non-null before the menus are built; background null
	 * means no background.
	 */
	protected String theme = null;
	protected String projection = null;
	protected String background = null;
	
	/**
	 * Label/key pairs; the index saved as gpxMatcherDataset picks pair i, whose key at 2*i+1 goes
	 * to the route matcher.
	 */
	protected String [] route_matcher_datasets =
			new String [] { "Tele Atlas", "Teleatlas", "Toll Collect", "TollCollect",
							"OpenStreetMap", "OSM", "Iki Nokta", "Ikinokta" };
	
	protected CommandLineArgs cmd_line = null;
	protected Display display = null;
	protected Shell shell = null;
	
	/**
	 * Resolves config names and paths to SDF nodes; init gives it the resource paths and an HTTP
	 * locator.
	 */
	protected AWTSDFLoader sdf_loader = null;
	/**
	 * Parsed ini contents, or an empty node when the file can't be read; storeIniFile writes the
	 * changes back.
	 */
	protected SDFNode map_vizard_ini = null;
	protected SDFNode load_config = null;
	/**
	 * Resource locator taken from sdf_loader by setConfig. openFiles casts it to FileLocator to
	 * resolve bare file names, so a config must have been set before any file is opened.
	 */
	protected StreamLocator locator = null;
	
	protected Composite main_composite = null;
	protected Sash sash = null;
	
	/**
	 * Both GPS clients read their settings from the ini in initComponents and write them back in
	 * handleDispose, which also disposes them.
	 */
	private GPSDClientTracker gpsdTracker = null;
	private GPSDClientSimulation gpsdSimulation = null;
	int loaderCounter = 0;
	/**
	 * Window icons in four sizes, passed to the shell together.
	 */
	Image [] logoImages = new Image [4];
	
	/**
	 * Cascade items whose submenus setupFileMenu rebuilds each time the File menu is armed.
	 */
	MenuItem recentFilesMenuItem = null;
	MenuItem closeMenuItem = null;
	MenuItem autoAdjustMenuItem = null;
	MenuItem nativeMicromapMenuItem = null;
	MenuItem reloadMapsOnStartup = null;
	Menu themeMenu = null;
	Menu projectionMenu = null;
	Menu backgroundMenu = null;
	MenuItem trackGpsMenuItem = null;

	// GPX matcher
	Menu routeMatcherDatasetMenu = null;
	MenuItem routeMatcherRealtimeMenuItem = null;
	MenuItem routeMatcherDebugMenuItem = null;
	Menu routeMatcherModelMenu = null;

	// Guidance menu
	MenuItem exportRouteToCsvMenuItem = null;
	MenuItem batchCompareRouteToCsvMenuItem = null;
	

	/**
	 * Created in initMainArea and linked to each other; most menu actions go through map_panel's
	 * feature database and map component.
	 */
	protected MapPanel map_panel = null;
	protected ControlPanel control_panel = null;
	boolean debug_panel = false;
	String map_cache_dir = null;
	
	/**
	 * Theme variation handed to the next GPX loader; each GPX file takes the current value and
	 * increments it, so the first gets 0 and the next 1.
	 */
	int gpx_counter = 0;
	
	/**
	 * Most recent first, the order appendRecentFile keeps; loadIniFile replaces it with the ini's
	 * recentFiles list.
	 */
	Vector recent_files = new Vector ();

	/**
	 * Lists read from the ini: maps open at the last exit, position inputs for the routing panel,
	 * and simulation file names. All three must be non-null before initMainArea iterates them.
	 */
	Vector previousLoadedMaps = null;
	Vector routeInput = null;
	Vector simulationFilenames = null;
	
	/**
	 * Registered with the feature database only while Auto-Adjust View is on (see
	 * enableAutoAdjust). When a loader finishes importing, the view moves to that loader's initial
	 * bounding box, unless its name is in skip_auto_adjust.
	 */
	FeatureDatabaseListener auto_adjust_listener = new FeatureDatabaseListener ()
		{
			public void handleFeatureDatabaseEvent (final FeatureDatabaseEvent event)
			{
				// Only import-done events move the view. asyncExec runs the adjustment on the SWT UI
				// thread, which is the thread the navigator and widgets are used on.
				if (event.type == FeatureDatabaseEvent.TYPE_IMPORT_DONE)
					display.asyncExec (new Runnable ()
						{
							public void run ()
							{
								// Sources listed in opened config files are in skip_auto_adjust,
								// so they keep the view their config file sets.
								if (map_panel != null && skip_auto_adjust.indexOf (event.loader.getName ()) < 0)
								{
									// The transformation is fetched, changed and set back, so the
									// navigator receives the new display area.
									DrawPointTransformation transform = map_panel.getMapNavigator ().getTransformation ();
									BoundingBox bb = new BoundingBox ();
									event.loader.getInitialBoundingBox (bb);
									transform.setDisplayArea (bb);
									map_panel.getMapNavigator ().setTransformation (transform);
								}
							}
						});
			}
		};	
	
	Vector skip_auto_adjust = new Vector ();
		// names of feature sources from config files, for which the view is not auto-adjusted
	Hashtable source_files = new Hashtable ();
		// the config file each of those sources was opened from

	String title = "MapVizard";
	/**
	 * When both are set, checkValid ends the program once the current year and month reach them.
	 */
	Integer expiration_year = null;
	Integer expiration_month = null;
	String about_text = null;
	
	EditExtension edit_extension = null;	
	int new_file_counter = 1;
	String new_file_prefix = "unsaved-";
	GPXRouteMatcherExtension route_matcher_extension = null;

	public MapVizardBase ()
	{
		
	}
	
	/**
	 * Startup order: stream redirection, resource lookup, display and shell, load config, ini
	 * settings, then widgets. loadIniFile must run before initComponents, which reads theme,
	 * projection and the stored lists.
	 */
	protected void init (CommandLineArgs cmd_line) throws Exception
	{
		this.cmd_line = cmd_line;
		
		initSystem (cmd_line);
		
		sdf_loader = new AWTSDFLoader ();
		sdf_loader.appendDefaultResourceLocators ();
		
		AWTHttpResourceLocator locator = new AWTHttpResourceLocator ();
		sdf_loader.appendResourceLocator (locator);
		
		sdf_loader.prependResourcePath (".");
		// Each -resourcedir value is prepended after "."; when none is given, "config" is
		// prepended instead.
		Enumeration resource_dirs = cmd_line.getParamValues ("resourcedir");
		if (resource_dirs.hasMoreElements ())
		{	while (resource_dirs.hasMoreElements ())
				sdf_loader.prependResourcePath ((String)resource_dirs.nextElement ());
		}
		else
			sdf_loader.prependResourcePath ("config");
		
		display = new Display ();
		shell = new Shell (display);
		shell.setText (title);
		shell.setLayout (new FillLayout ());
		
		// Utils gets the display before it is asked for any image.
		Utils.getUtils ().setDevice (display);
		logoImages[0] = Utils.getUtils ().getResourceImage ("logo_16.png");
		logoImages[1] = Utils.getUtils ().getResourceImage ("logo_24.png");
		logoImages[2] = Utils.getUtils ().getResourceImage ("logo_32.png");
		logoImages[3] = Utils.getUtils ().getResourceImage ("logo_48.png");
		shell.setImages(logoImages);		
		
		debug_panel = cmd_line.isParamSet ("debug-panel");
		
		load_config = sdf_loader.getSDFNode (LOAD_CONFIG);
		
		// Null when -map-cache isn't given; loaders then receive null through setMapCacheDir, and
		// clearMapCache does nothing.
		map_cache_dir = cmd_line.getParamValue ("map-cache");
		if (map_cache_dir != null)
			Debug.output ("using map cache directory '" + map_cache_dir + "'");
	
		loadIniFile ();
		
		initComponents ();
	}
	
	/**
	 * Redirects standard output and error to the files named by -redirect-out and -redirect-err,
	 * creating missing parent directories first; the PrintStream constructor throws
	 * FileNotFoundException when a file can't be created.
	 */
	public void initSystem (CommandLineArgs cmd_line) throws FileNotFoundException
	{
		String redirect_out = cmd_line.getParamValue ("redirect-out");
		if (redirect_out != null)
		{
			File file = new File (redirect_out);
			File parent_file = file.getParentFile ();
			if (parent_file != null)
				parent_file.mkdirs ();
			
			System.setOut (new PrintStream (file));
			Debug.output ("redirecting out to '" + redirect_out + "'");
		}
	
		String redirect_err = cmd_line.getParamValue ("redirect-err");
		if (redirect_err != null)
		{
			File file = new File (redirect_err);
			File parent_file = file.getParentFile ();
			if (parent_file != null)
				parent_file.mkdirs ();
			
			System.setErr (new PrintStream (file));
			Debug.output ("redirecting err to '" + redirect_err + "'");
		}
	}
	
	/**
	 * Resets to the first theme file, the last projection file and no background, the same
	 * fallbacks loadIniFile uses.
	 */
	protected void initDefaultConfig ()
	{
		theme = themes[1];
		projection = projections[5];
		background = null;
	}	
	
	/**
	 * Menus are built before the main area, while the auto-adjust, native loader and GPS steps
	 * come after it because they use map_panel and control_panel.
	 */
	protected void initComponents () throws Exception
	{
		Menu menuBar = new Menu(shell, SWT.BAR);
		shell.setMenuBar (menuBar);
		
		GridLayout shell_layout = new GridLayout ();
		shell_layout.numColumns = 1;
		shell_layout.marginWidth = 0;
		shell_layout.marginHeight = 0;
		shell_layout.horizontalSpacing = 0;
		shell_layout.verticalSpacing = 0;
		shell.setLayout (shell_layout);		
		
		initFileMenu (menuBar);
		initViewMenu (menuBar);
		initToolsMenu (menuBar);
		initGuidanceMenu (menuBar);		
		initHelpMenu (menuBar);
		
		initToolbar ();
		initMainArea ();
		
		// Auto-adjust is on when the ini has no autoAdjustView entry.
		enableAutoAdjust (map_vizard_ini.getBoolean ("autoAdjustView", true));
		if (native_ebmd_loader_extension != null)
			enableNativeMicroMap (map_vizard_ini.getBoolean ("nativeMicroMap", false));
		// The && keeps nativeMicromapMenuItem, which exists only with the extension, from being
		// read while it is null.
		control_panel.setNativeMicroMapFeaturesEnabled(native_ebmd_loader_extension != null && nativeMicromapMenuItem.getSelection());			
		reloadMapsOnStartup.setSelection (map_vizard_ini.getBoolean ("reloadMapsOnStartup",false));
		
		// Installed as the JVM-wide default authenticator that java.net uses when a server asks
		// for credentials.
		SWTAuthenticator authenticator = new SWTAuthenticator (shell);
		Authenticator.setDefault (authenticator);
		
		gpsdTracker = new GPSDClientTracker (map_panel.getMapComponent ());
		gpsdTracker.readConfig (map_vizard_ini);

		gpsdSimulation = new GPSDClientSimulation (map_panel.getMapComponent ());
		gpsdSimulation.readConfig (map_vizard_ini);
		control_panel.setGpsdSimulation(gpsdSimulation);

		// Window position and size come from the ini, defaulting to 0,0 and 640x480; storeIniFile
		// saves them on exit.
		shell.setLocation (map_vizard_ini.getInteger ("mainX", 0),map_vizard_ini.getInteger ("mainY", 0));
		shell.setSize (map_vizard_ini.getInteger ("mainWidth", 640),map_vizard_ini.getInteger ("mainHeight", 480));
		
	}
	
	/**
	 * Only with an edit extension: it is initialized on the shell and its toolbar gets grid data
	 * that fills the shell's width.
	 */
	private void initToolbar ()
	{
		if (edit_extension != null)
		{
			edit_extension.init (shell);
	
			ToolBar toolbar = edit_extension.getToolbar ();
			GridData data = new GridData ();
			data.grabExcessHorizontalSpace = true;
			data.horizontalAlignment = GridData.FILL;
			data.verticalAlignment = GridData.CENTER;
			data.horizontalIndent = 3;
			data.verticalIndent = 3;
			toolbar.setLayoutData (data);
		}
	}
	
	/**
	 * The control and map panels share main_composite without a layout manager; their positions
	 * are set by hand in resized and layout. updateConfig runs here because the map panel has to
	 * exist before a config can be loaded into it.
	 */
	private void initMainArea ()
	{
		main_composite = new Composite (shell, SWT.BORDER);
		GridData data = new GridData ();
		data.grabExcessHorizontalSpace = true;
		data.horizontalAlignment = GridData.FILL;
		data.grabExcessVerticalSpace = true;
		data.verticalAlignment = GridData.FILL;
		data.verticalIndent = 0;
		main_composite.setLayoutData (data);

		control_panel = new ControlPanel (main_composite, debug_panel);
		// Height 0 for now; the first resize event stretches it to the client area.
		control_panel.getComposite ().setBounds (0, 0, INIT_CONTROL_PANEL_WIDTH, 0);

		map_panel = new MapPanel (main_composite);
		
		// The panels hold references to each other, so both links are set before any config is
		// loaded.
		control_panel.setMapPanel (map_panel);
		map_panel.setControlPanel (control_panel);
		
		// Restores the combo entries storeIniFile saved.
		Iterator routeIter = routeInput.iterator();
		while (routeIter.hasNext())
		{
			control_panel.routing_panel.posCombo.add((String)routeIter.next());
		}		
		Iterator filenameIter = simulationFilenames.iterator();
		while (filenameIter.hasNext())
		{
			control_panel.simulationPanel.filenameCombo.add((String)filenameIter.next());
		}
				
		if (edit_extension != null)
			edit_extension.setMapPanel (map_panel);

		// Loads theme, projection and background and also sets locator, which openFiles needs.
		updateConfig ();

		sash = new Sash (main_composite, SWT.VERTICAL);
		sash.addSelectionListener (new SelectionAdapter ()
			{
				public void widgetSelected (SelectionEvent event)
				{
					Rectangle rect = sash.getParent ().getClientArea ();
					// Clamps the divider to SASH_LIMIT from either side and writes the value back
					// into the event: with a client width of 800, a drag to 50 becomes 100 and one
					// to 760 becomes 700.
					event.x = Math.min (Math.max (event.x, SASH_LIMIT),rect.width - SASH_LIMIT);
					// During a drag only the clamp applies; on release the sash moves and layout
					// resizes both panels from its new x.
					if (event.detail != SWT.DRAG)
					{
						sash.setBounds (event.x, event.y, event.width, event.height);
						layout ();
					}
				}
			});

		// Every resize of the main area, the first included, re-runs resized.
		main_composite.addControlListener (new ControlAdapter()
			{
				public void controlResized (ControlEvent event)
				{
					resized ();
				}
			});
	}
	
	/**
	 * The File menu rebuilds its Close and Recent Files submenus each time it is armed, so they
	 * show the loaders and history of that moment.
	 */
	private void initFileMenu (Menu menuBar)
	{
		MenuItem item = new MenuItem (menuBar, SWT.CASCADE);
		item.setText ("&File");
		item.addArmListener (new ArmListener()
			{
				public void widgetArmed (ArmEvent arg0)
				{
					setupFileMenu ();
				}
			});
		Menu menu = new Menu (shell, SWT.DROP_DOWN);
		item.setMenu (menu);
		
		// New File and Save All Files appear only with an edit extension.
		if (edit_extension != null)
		{
			MenuItem item1 = new MenuItem (menu, SWT.CASCADE);
			item1.setText ("&New File");
			Menu sub_menu = new Menu (item1);
			item1.setMenu (sub_menu);
		
			MenuItem item2;
			item2 = new MenuItem (sub_menu, SWT.PUSH);
			item2.setText ("&GPX");
			item2.addSelectionListener (new SelectionAdapter()
				{
					public void widgetSelected (SelectionEvent e)
					{
						newFile ("gpx");
					}
				});
		}
		
		MenuItem item1;
		item1 = new MenuItem (menu, SWT.PUSH);
		item1.setText ("&Open File...");
		item1.addSelectionListener (new SelectionAdapter()
			{
				public void widgetSelected (SelectionEvent e)
				{
					openFileOpenDialog ();
				}
			});
		
		MenuItem item2 = new MenuItem (menu, SWT.PUSH);
		item2.setText ("Open &Directory...");
		item2.addSelectionListener (new SelectionAdapter()
			{
				public void widgetSelected (SelectionEvent e)
				{
					openDirOpenDialog ();
				}
			});
		
		// No listener or submenu here; setupFileMenu attaches them.
		MenuItem item3 = new MenuItem (menu, SWT.CASCADE);
		item3.setText ("&Recent Files");
		
		recentFilesMenuItem = item3;
		
		MenuItem item4 = new MenuItem (menu, SWT.CASCADE);
		item4.setText ("&Close");
		
		closeMenuItem = item4;
		
		if (edit_extension != null)
		{
			MenuItem item5 = new MenuItem (menu, SWT.PUSH);
			item5.setText ("&Save All Files");
			item5.addSelectionListener (new SelectionAdapter()
				{
					public void widgetSelected (SelectionEvent e)
					{
						edit_extension.saveAll ();
					}
				});
		}
		
		MenuItem item5 = new MenuItem (menu, SWT.PUSH);
		item5.setText ("Close &All Files");
		item5.addSelectionListener (new SelectionAdapter ()
			{
				public void widgetSelected (SelectionEvent e)
				{
					closeAllFiles ();
				}
			});
		
		new MenuItem (menu, SWT.SEPARATOR);
		
		MenuItem item6 = new MenuItem (menu, SWT.PUSH);
		item6.setText ("Clear &Map Cache");
		item6.addSelectionListener (new SelectionAdapter ()
			{
				public void widgetSelected (SelectionEvent e)
				{
					clearMapCache ();
				}
			});
		
		new MenuItem (menu, SWT.SEPARATOR);
		
		MenuItem item7 = new MenuItem (menu, SWT.CASCADE);
		item7.setText ("&Options");
		Menu sub_menu = new Menu (item7);
		item7.setMenu (sub_menu);
		
		// Toggling adds or removes the auto-adjust listener; storeIniFile saves the state as
		// autoAdjustView.
		autoAdjustMenuItem = new MenuItem (sub_menu, SWT.CHECK);
		autoAdjustMenuItem.setText ("&Auto-Adjust View");
		autoAdjustMenuItem.addSelectionListener (new SelectionAdapter ()
			{
				public void widgetSelected (SelectionEvent e)
				{
					MenuItem item = (MenuItem)e.widget;
					enableAutoAdjust (item.getSelection ());
				}
			});
		
		if (native_ebmd_loader_extension != null)
		{
			nativeMicromapMenuItem = new MenuItem (sub_menu, SWT.CHECK);
			nativeMicromapMenuItem.setText ("&Native MicroMap Loader");
			nativeMicromapMenuItem.addSelectionListener (new SelectionAdapter ()
				{
					public void widgetSelected (SelectionEvent e)
					{
						MenuItem item = (MenuItem)e.widget;
						enableNativeMicroMap (item.getSelection ());
					}
				});
		}
		
		// Its state is only read, by reloadPreviousLoadedMaps at startup and by storeIniFile at
		// exit, so the listener has nothing to do.
		reloadMapsOnStartup = new MenuItem (sub_menu, SWT.CHECK);
		reloadMapsOnStartup.setText ("&Reload maps on startup");
		reloadMapsOnStartup.addSelectionListener (new SelectionAdapter ()
		{
			public void widgetSelected (SelectionEvent e)
			{
			}
		});		
		
		new MenuItem (menu, SWT.SEPARATOR);
		
		MenuItem item8 = new MenuItem (menu, SWT.CASCADE);
		item8.setText ("&Export to");
		Menu sub_menu1 = new Menu (item8);
		item8.setMenu (sub_menu1);
		
		MenuItem item9 = new MenuItem (sub_menu1, SWT.PUSH);
		item9.setText ("&Raster Image...");
		item9.addSelectionListener (new SelectionAdapter ()
			{
				public void widgetSelected (SelectionEvent e)
				{
					DialogExportRasterImage dialog = new DialogExportRasterImage (shell, map_panel);
					dialog.open ();
				}
			});		
		
		MenuItem item10 = new MenuItem (sub_menu1, SWT.PUSH);
		item10.setText ("&Vector Image...");
		item10.addSelectionListener (new SelectionAdapter ()
			{
				public void widgetSelected (SelectionEvent e)
				{
					DialogExportVectorImage dialog = new DialogExportVectorImage (shell, map_panel);
					dialog.open ();
				}
			});

		MenuItem item11 = new MenuItem (sub_menu1, SWT.PUSH);
		item11.setText ("&Map Data File...");
		item11.addSelectionListener (new SelectionAdapter ()
			{
				public void widgetSelected (SelectionEvent e)
				{
					DialogExportSMD dialog = new DialogExportSMD (shell, map_panel);
					dialog.open ();
				}
			});
		
		new MenuItem (menu, SWT.SEPARATOR);
		
		MenuItem item12 = new MenuItem (menu, SWT.PUSH);
		item12.setText ("&Exit");
		item12.addSelectionListener (new SelectionAdapter()
			{
				public void widgetSelected (SelectionEvent e)
				{
					// Disposing the shell ends the event loop in run and fires handleDispose,
					// which saves the ini.
					MapVizardBase.this.dispose ();
				}
			});
	}
	
	/**
	 * Builds radio submenus from the label arrays; each theme and projection item stores its file
	 * as data, each background item its label, and the item matching the current choice starts
	 * selected.
	 */
	private void initViewMenu (Menu menuBar)
	{
		MenuItem item = new MenuItem (menuBar, SWT.CASCADE);
		item.setText ("View");
		Menu menu = new Menu (shell, SWT.DROP_DOWN);
		item.setMenu (menu);
		
		MenuItem item1 = new MenuItem (menu, SWT.CASCADE);
		item1.setText ("Theme");
		themeMenu = new Menu (item1);
		item1.setMenu (themeMenu);
		
		for (int i=0; i<themes.length; i+=2)
		{
			MenuItem item2 = new MenuItem (themeMenu, SWT.RADIO);
			item2.setText (themes[i]);
			item2.setData (themes[i+1]);
			item2.addSelectionListener (new SelectionAdapter ()
				{
					public void widgetSelected (SelectionEvent event)
					{
						// SWT also sends Selection to the radio item being unticked
						if (!((MenuItem)event.widget).getSelection ())
							return;
						MapVizardBase.this.theme = (String)event.widget.getData ();
						MapVizardBase.this.updateConfig ();
					}
				});		
			// A stored theme that is not in the list leaves no item selected.
			if (theme.equals (themes[i+1]))
				item2.setSelection (true);
		}
		
		MenuItem item2 = new MenuItem (menu, SWT.CASCADE);
		item2.setText ("Projection");
		projectionMenu = new Menu (item2);
		item2.setMenu (projectionMenu);
		
		for (int i=0; i<projections.length; i+=2)
		{
			MenuItem item3 = new MenuItem (projectionMenu, SWT.RADIO);
			item3.setText (projections[i]);
			item3.setData (projections[i+1]);
			item3.addSelectionListener (new SelectionAdapter ()
				{
					public void widgetSelected (SelectionEvent event)
					{
						if (!((MenuItem)event.widget).getSelection ())
							return;
						MapVizardBase.this.projection = (String)event.widget.getData ();
						MapVizardBase.this.updateConfig ();
					}
				});		
			if (projection.equals (projections[i+1]))
				item3.setSelection (true);
		}
		
		MenuItem item3 = new MenuItem (menu, SWT.CASCADE);
		item3.setText ("Background");
		backgroundMenu = new Menu (item3);
		item3.setMenu (backgroundMenu);
		
		// Steps by 3 over the triples; the data is the label because setBackground looks entries
		// up by label.
		for (int i=0; i<backgrounds.length; i+=3)
		{
			MenuItem item4 = new MenuItem (backgroundMenu, SWT.RADIO);
			item4.setText (backgrounds[i]);
			item4.setData (backgrounds[i]);
			item4.addSelectionListener (new SelectionAdapter ()
				{
					public void widgetSelected (SelectionEvent event)
					{
						if (!((MenuItem)event.widget).getSelection ())
							return;
						MapVizardBase.this.setBackground ((String)event.widget.getData ());
					}
				});
			// A null file needs ==, since equals can't be called on null: with background null,
			// the first triple's null file matches and that item is selected, while a non-null
			// file never matches a null background.
			if (background != null && backgrounds[i+1] != null)
			{
				if (background.equals (backgrounds[i+1]))
					item4.setSelection (true);
			}
			else if (background == backgrounds[i+1])
				item4.setSelection (true);
		}
	}
	
	/**
	 * Tools menu: watermark check, GPS tracking and simulation settings, and with a route matcher
	 * extension, matching commands whose initial state comes from the ini.
	 */
	private void initToolsMenu (Menu menuBar) throws Exception
	{
		MenuItem item = new MenuItem (menuBar, SWT.CASCADE);
		item.setText ("Tools");
		item.addArmListener (new ArmListener ()
		{
			public void widgetArmed (ArmEvent arg0)
			{
			}
		});
		Menu menu = new Menu (shell, SWT.DROP_DOWN);
		item.setMenu (menu);
		
		MenuItem item1 = new MenuItem (menu, SWT.PUSH);
		item1.setText ("Check Watermark");
		item1.addSelectionListener (new SelectionAdapter()
			{
				public void widgetSelected (SelectionEvent e)
				{
					DialogWatermark dialog = new DialogWatermark (shell, map_panel);
					dialog.open ();
				}
			});
		
		new MenuItem (menu, SWT.SEPARATOR);
		
		MenuItem item2 = new MenuItem (menu, SWT.CASCADE | SWT.NO_RADIO_GROUP);
		item2.setText ("Tracking");
		Menu tracking = new Menu (item2);
		item2.setMenu (tracking);
		// Resyncs the Track GPS check with the tracker's own state each time the submenu is armed.
		item2.addArmListener (new ArmListener()
		{
			public void widgetArmed (ArmEvent arg0)
			{
				trackGpsMenuItem.setSelection(gpsdTracker.isEnabled());
			}
		});	
		
		trackGpsMenuItem = new MenuItem (tracking,SWT.CHECK);
		trackGpsMenuItem.setText("Track GPS");
		trackGpsMenuItem.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				MenuItem item = (MenuItem)e.widget;
				gpsdTracker.setEnabled(item.getSelection());
			}
		});

		MenuItem item3 = new MenuItem (tracking,SWT.PUSH);
		item3.setText("GPS Settings...");
		item3.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				GPSDConfigDialog dialog = new GPSDConfigDialog(shell,gpsdTracker);
				dialog.open();
			}
		});	

		MenuItem item4 = new MenuItem (menu, SWT.CASCADE | SWT.NO_RADIO_GROUP);
		item4.setText ("Simulation");
		Menu simulation = new Menu (item4);
		item4.setMenu (simulation);
		item4.addArmListener (new ArmListener()
		{
			public void widgetArmed (ArmEvent arg0)
			{
			}
		});	

		MenuItem item6 = new MenuItem (simulation,SWT.PUSH);
		item6.setText("GPS Settings...");
		item6.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				GPSDConfigDialog dialog = new GPSDConfigDialog(shell,gpsdSimulation);
				dialog.open();
			}
		});	

		
		if (route_matcher_extension != null)
		{
			// Both flags are pushed into the extension and shown in the check items;
			// matchGPXRoutes reads the items again before each run.
			boolean gpx_matcher_debug = map_vizard_ini.getBoolean ("gpxMatcherDebugEnabled", false);
			boolean gpx_matcher_realtime = map_vizard_ini.getBoolean ("gpxMatcherRealtimeEnabled", false);

			route_matcher_extension.init (shell);
			route_matcher_extension.enableDebug (gpx_matcher_debug);
			route_matcher_extension.enableRealtime (gpx_matcher_realtime);
			
			new MenuItem (menu, SWT.SEPARATOR);
			
			MenuItem item7 = new MenuItem (menu, SWT.PUSH);
			item7.setText ("Start Route Matching");
			item7.addSelectionListener (new SelectionAdapter()
				{
					public void widgetSelected (SelectionEvent e)
					{
						matchGPXRoutes ();
					}
				});
			
			MenuItem item8 = new MenuItem (menu, SWT.CASCADE | SWT.NO_RADIO_GROUP);
			item8.setText ("Matching Dataset");
			routeMatcherDatasetMenu = new Menu (item8);
			item8.setMenu (routeMatcherDatasetMenu);
	
			// Stored index of the chosen pair: index 2 puts the label at element 4 and passes
			// element 5 to setDataset. The radio items have no listeners;
			// getSelectedRouteMatcherDataset reads the selection back.
			int selected_dataset = map_vizard_ini.getInteger ("gpxMatcherDataset", 0);
			route_matcher_extension.setDataset (route_matcher_datasets[selected_dataset * 2 + 1]);
			for (int i=0; i<route_matcher_datasets.length / 2; i++)
			{
				MenuItem dataset_item = new MenuItem (routeMatcherDatasetMenu, SWT.RADIO);
				dataset_item.setText (route_matcher_datasets[i * 2]);
				if (i == selected_dataset)
					dataset_item.setSelection (true);
			}
			
			MenuItem item9 = new MenuItem (menu, SWT.CASCADE | SWT.NO_RADIO_GROUP);
			item9.setText ("Matching Options");
			Menu sub_menu = new Menu (item9);
			item9.setMenu (sub_menu);
			
			routeMatcherRealtimeMenuItem = new MenuItem (sub_menu, SWT.CHECK);
			routeMatcherRealtimeMenuItem.setSelection (gpx_matcher_realtime);
			routeMatcherRealtimeMenuItem.setText ("Realtime Matching");

			routeMatcherDebugMenuItem = new MenuItem (sub_menu, SWT.CHECK);
			routeMatcherDebugMenuItem.setSelection (gpx_matcher_debug);
			routeMatcherDebugMenuItem.setText ("Include Debugging Routes");
			
			
			MenuItem item11 = new MenuItem (menu, SWT.CASCADE | SWT.NO_RADIO_GROUP);
			item11.setText ("Matching Model");
			routeMatcherModelMenu = new Menu (item11);
			item11.setMenu (routeMatcherModelMenu);
			
			// Same index scheme for the models array: index 1 puts the label at element 2 and
			// passes element 3 to setModel.
			int selected_model = map_vizard_ini.getInteger ("gpxMatcherModel", 0);
			route_matcher_extension.setModel (route_matcher_models[selected_model * 2 + 1]);
			for (int i=0; i<route_matcher_datasets.length / 2; i++)
			{
				MenuItem model_item = new MenuItem (routeMatcherModelMenu, SWT.RADIO);
				model_item.setText (route_matcher_models[i * 2]);
				if (i == selected_model)
					model_item.setSelection (true);
			}
		}
	}
		
	/**
	 * Guidance menu: export of the routing panel's current route, enabled only while one exists,
	 * and a compare export that stays enabled.
	 */
	private void initGuidanceMenu (Menu menuBar)
	{
		MenuItem item = new MenuItem (menuBar, SWT.CASCADE);
		item.setText ("Guidance");
		item.addArmListener (new ArmListener()
		{
			public void widgetArmed (ArmEvent arg0)
			{
				checkValidRoute ();
			}
		});
		Menu menu = new Menu (shell, SWT.DROP_DOWN);
		item.setMenu (menu);
		
		MenuItem item1 = new MenuItem (menu, SWT.PUSH);
		item1.setText ("Export current to CSV");
		item1.addSelectionListener (new SelectionAdapter()
			{
				public void widgetSelected (SelectionEvent e)
				{
					control_panel.routing_panel.exportCurrentRouteToCsv(shell);
				}
			});

		exportRouteToCsvMenuItem = item1;
		exportRouteToCsvMenuItem.setEnabled(false);

		MenuItem item2 = new MenuItem (menu, SWT.PUSH);
		// && shows a literal ampersand, since a single & marks the mnemonic in SWT menu text.
		item2.setText ("Export&&Compare to CSV");
		item2.addSelectionListener (new SelectionAdapter()
			{
				public void widgetSelected (SelectionEvent e)
				{
					control_panel.routing_panel.exportCompareRouteToCsv(shell);
				}
			});
		
		batchCompareRouteToCsvMenuItem = item2;
		batchCompareRouteToCsvMenuItem.setEnabled(true);

	}

	/**
	 * Called on arm, so the export item matches the route at the moment the menu opens.
	 */
	private void checkValidRoute ()
	{
		if (control_panel.routing_panel.currentRoute == null)
		{
			exportRouteToCsvMenuItem.setEnabled(false);
		}
		else
		{
			exportRouteToCsvMenuItem.setEnabled(true);
		}			
	}


	private void initHelpMenu (Menu menuBar)
	{
		MenuItem item = new MenuItem (menuBar, SWT.CASCADE);
		item.setText ("Help");
		Menu menu = new Menu (shell, SWT.DROP_DOWN);
		item.setMenu (menu);
		
		MenuItem item1 = new MenuItem (menu, SWT.PUSH);
		item1.setText ("About MapVizard");
		item1.addSelectionListener (new SelectionAdapter()
			{
				public void widgetSelected (SelectionEvent e)
				{
					showAbout ();
				}
			});
	}
	
	/**
	 * Old submenus are detached and disposed before new ones are built, so repeated arming doesn't
	 * pile up menus. Close lists loader names, which closeFile gets back from the item text, and
	 * is disabled when no loader is open; Recent Files lists recent_files in order, each item
	 * reopening its path.
	 */
	void setupFileMenu ()
	{
		Menu menu = closeMenuItem.getMenu ();
		closeMenuItem.setMenu (null);
		if (menu != null)
			menu.dispose ();
		
		Iterator mapNameIterator = getOpenMapNames (false).iterator ();
		
		menu = null;
		while (mapNameIterator.hasNext ())
		{
			String name = (String)mapNameIterator.next ();
			if (menu == null)
				menu = new Menu (closeMenuItem);
			
			MenuItem item = new MenuItem (menu, SWT.PUSH);
			item.setText (name);
			item.addSelectionListener (new SelectionAdapter()
				{
					public void widgetSelected (SelectionEvent e)
					{
						MapVizardBase.this.closeFile ((((MenuItem)e.widget).getText ()));
					}
				});
		}
		
		if (menu == null)
			closeMenuItem.setEnabled (false);
		else
		{
			closeMenuItem.setEnabled (true);
			closeMenuItem.setMenu (menu);
		}
		
		menu = recentFilesMenuItem.getMenu ();
		recentFilesMenuItem.setMenu (null);
		if (menu != null)
			menu.dispose ();
		
		if (recent_files.size () > 0)
		{
			menu = new Menu (recentFilesMenuItem);
			for (int i=0; i<recent_files.size (); i++)
			{
				String filename = (String)recent_files.elementAt (i);
				MenuItem item = new MenuItem (menu, SWT.PUSH);
				item.setText (filename);
				item.addSelectionListener (new SelectionAdapter ()
					{
						public void widgetSelected (SelectionEvent e)
						{
							MapVizardBase.this.openFile ((((MenuItem)e.widget).getText ()));
						}
					});				
			}
			recentFilesMenuItem.setMenu (menu);
			recentFilesMenuItem.setEnabled (true);
		}
		else
			recentFilesMenuItem.setEnabled (false);
	}	
	
	/**
	 * Called only when the native loader extension exists, since nativeMicromapMenuItem is created
	 * only then.
	 */
	void enableNativeMicroMap (boolean value)
	{
		nativeMicromapMenuItem.setSelection (value);
		control_panel.setNativeMicroMapFeaturesEnabled (value);
	}
	
	/**
	 * Keeps the check item and the listener registration in step; turning it on again adds the
	 * listener again.
	 */
	void enableAutoAdjust (boolean value)
	{
		autoAdjustMenuItem.setSelection (value);
		if (value)
			map_panel.getFeatureDatabase ().addFeatureDatabaseListener (auto_adjust_listener);
		else
			map_panel.getFeatureDatabase ().removeFeatureDatabaseListener (auto_adjust_listener);
	}
	
	/**
	 * Keeps the control panel's current width and fills the height: with a 1000x600 client area
	 * and a 220-wide panel, the sash goes to x 220 with width 3, and the map panel to x 223 with
	 * width 777.
	 */
	void resized ()
	{
		Rectangle clientArea = main_composite.getClientArea ();
		Rectangle control_area = control_panel.getComposite ().getBounds ();
		control_panel.getComposite ().setBounds (0, 0, control_area.width, clientArea.height);
		sash.setBounds (control_area.width, 0, SASH_WIDTH, clientArea.height);
		map_panel.getControl ().setBounds (control_area.width + SASH_WIDTH, 0,
				clientArea.width - (control_area.width + SASH_WIDTH), clientArea.height);
	}
	
	/**
	 * After a sash release the control panel's width becomes the sash's x and the map panel starts
	 * right of the sash: with sash x 300 and width 3 in 1000 pixels, the map is 697 wide.
	 */
	void layout ()
	{
		Rectangle clientArea = main_composite.getClientArea ();
		Rectangle vSashBounds = sash.getBounds ();
		control_panel.getComposite ().setBounds (0, 0,
				vSashBounds.x, clientArea.height);
		map_panel.getControl ().setBounds (vSashBounds.x + vSashBounds.width, 0,
				clientArea.width - (vSashBounds.x + vSashBounds.width), clientArea.height);
	}
	
	/**
	 * Index of the first selected radio item, or -1 when none is selected; item order matches the
	 * pairs in route_matcher_datasets.
	 */
	protected int getSelectedRouteMatcherDataset ()
	{
		int index = -1;
		for (int i=0; i<routeMatcherDatasetMenu.getItemCount (); i++)
		{
			if (routeMatcherDatasetMenu.getItem (i).getSelection ())
			{
				index = i;
				break;
			}
		}
		return index;
	}
	
	/**
	 * Same search over the model menu, whose order matches the pairs in route_matcher_models.
	 */
	protected int getSelectedRouteMatcherModel ()
	{
		int index = -1;
		for (int i=0; i<routeMatcherModelMenu.getItemCount (); i++)
		{
			if (routeMatcherModelMenu.getItem (i).getSelection ())
			{
				index = i;
				break;
			}
		}
		return index;
	}
	
	/**
	 * Collects open loaders whose names end in a GPX-style suffix, skipping names that contain
	 * -matched, pushes the current menu options into the extension, runs matchFiles and opens each
	 * non-null result file. Nothing happens when no such loader is open.
	 */
	protected void matchGPXRoutes ()
	{
		Vector file_vec = new Vector ();
		ObjectEnumeration loader_names = map_panel.getFeatureDatabase ().getFeatureLoaderNames ();
		for (;;)
		{
			// The enumeration signals its end with null.
			String loader_name = (String)loader_names.nextObject ();
			if (loader_name == null)
				break;
			if (loader_name.endsWith (".gpx") || loader_name.endsWith (".gpz") ||
				loader_name.endsWith (".gpx.gz") || loader_name.endsWith (".gpc")
				)
			{ if (loader_name.indexOf ("-matched") >= 0)
					continue;
				
				file_vec.addElement (loader_name);
			}
		}
		if (file_vec.size () == 0)
			return;

		File [] files = new File [file_vec.size ()];
		for (int i=0; i<files.length; i++)
			files[i] = new File ((String)file_vec.elementAt (i));

		route_matcher_extension.enableDebug (routeMatcherDebugMenuItem.getSelection ());
		route_matcher_extension.enableRealtime (routeMatcherRealtimeMenuItem.getSelection ());
		
		int dataset_id = getSelectedRouteMatcherDataset ();
		route_matcher_extension.setDataset (route_matcher_datasets[dataset_id * 2 + 1]);
		int model_id = getSelectedRouteMatcherModel ();
		route_matcher_extension.setModel (route_matcher_models[model_id * 2 + 1]);
		
		File [] result_files = route_matcher_extension.matchFiles (files);
		
		for (int i=0; i<result_files.length; i++)
		{
			File result_file = result_files[i];
			if (result_file != null)
				openFile (result_file.getAbsolutePath ());
		}
	}
	
	/**
	 * Preselects the most recent file; when several files are chosen, all are opened relative to
	 * the dialog's filter path.
	 */
	protected void openFileOpenDialog ()
	{
		FileDialog dialog = new FileDialog (shell, SWT.OPEN | SWT.MULTI);
		if (recent_files.size () > 0)
			dialog.setFileName ((String)recent_files.elementAt (0));
		
		if (dialog.open () != null)
			openFiles (dialog.getFilterPath (), dialog.getFileNames ());
	}
	
	protected void openDirOpenDialog ()
	{
		DirectoryDialog dialog = new DirectoryDialog (shell, SWT.NONE);
		String dir = dialog.open ();
		if (dir != null)
			openDirectory (dir);
	}
	
	/**
	 * Collects every file below path as a path relative to it and opens them with path as the
	 * base, so openFiles joins each name to the directory.
	 */
	protected void openDirectory (String path)
	{
		File file = new File (path);
		Vector file_vec = new Vector ();
		findAllFiles (file, file_vec);

		String [] file_array = new String [file_vec.size ()];
		for (int i=0; i<file_array.length; i++)
			file_array[i] = (String)file_vec.elementAt (i);
		
		openFiles (path, file_array);
	}
	
	/**
	 * Recursive walk that stores names relative to base: names found in a subdirectory get its
	 * name prefixed once the recursion returns, so base/sub/deep/c.gpx ends up as sub/deep/c.gpx
	 * with the platform separator. Directories where listFiles returns null are skipped.
	 */
	protected void findAllFiles (File base, Vector files)
	{
		File [] sub_files = base.listFiles ();
		if (sub_files == null)
			return;
		for (int i=0; i<sub_files.length; i++)
		{
			File sub_file = sub_files[i];
			if (sub_file.isFile ())
				files.addElement (sub_file.getName ());
			else
			{
				// Only entries added by this subdirectory's walk get the prefix.
				int start = files.size (); 
				findAllFiles (sub_file, files);
				for (int j=start; j<files.size (); j++)
					files.set (j, sub_file.getName () + File.separator + (String)files.elementAt (j));
			}
		}
	}
	
	/**
	 * Moves the file to the front and drops an earlier copy: [a, b, c] with b becomes [b, a, c],
	 * and a 21st distinct file pushes the oldest out.
	 */
	protected void appendRecentFile (String file)
	{
		recent_files.remove (file);
		recent_files.insertElementAt (file, 0);
		if (recent_files.size () > MAX_RECENT_FILES)
			recent_files.setSize (MAX_RECENT_FILES);
	}
	
	protected void openFile (String file)
	{
		openFiles (null, new String [] { file });
	}

	/**
	 * Adds every key of a featureSources node to skip_auto_adjust; null means the config had no
	 * such node.
	 */
	protected void appendSkipAutoAdjust (SDFNode node)
	{
		if (node != null)
		{
			Enumeration names = node.getKeys ();
			while (names.hasMoreElements ())
			{
				String name = (String)names.nextElement ();
				skip_auto_adjust.addElement (name);
			}
		}
	}
	
	/**
	 * Asks for a save location and creates a loader for it; only type gpx creates a loader, so any
	 * other type does nothing after the dialog. Errors are printed, not shown.
	 */
	protected void newFile (String type)
	{
		try
		{
			FileDialog dialog = new FileDialog (shell, SWT.SAVE);
			// Filter path and default name are set only when there is a recent file, whose parent
			// directory becomes the starting folder.
			if (recent_files.size () > 0)
			{
				if (recent_files.size () > 0)
				{
					File recent_dir = new File ((String)recent_files.elementAt (0)).getParentFile ();
					dialog.setFilterPath (recent_dir.getAbsolutePath ());
				}
				dialog.setFileName ("file." + type);
				dialog.setFilterNames (new String [] { "*." + type });
			}
			
			if (dialog.open () != null)
			{
				File file = new File (dialog.getFilterPath (), dialog.getFileName ());
				String filename = file.getAbsolutePath ();
				
				FeatureLoader feature_loader = null;
				if (type.equals ("gpx"))
				{
					// Settings come from a clone of gpxLoadConfig with the chosen path added as
					// file.
					SDFNode props = load_config.getSDFNode ("gpxLoadConfig").cloneSDFNode ();
					props.put ("file", filename);
					
					feature_loader = new GPXFeatureLoader (filename);
					feature_loader.init (props, locator);
					
					feature_loader.setThemeVariation (gpx_counter++);
				}
				
				if (feature_loader != null)
				{
					// The new loader takes the place of any with the same name, then loading is
					// requested on the map component.
					map_panel.getFeatureDatabase ().replaceFeatureLoader (feature_loader);
					appendRecentFile (filename);
					map_panel.getMapComponent ().requestLoading ();
				}
			}			
		}
		catch (Exception e)
		{
			e.printStackTrace ();
		}
	}

	/**
	 * Opens each name in turn after resolving it: with no base path, the locator finds the file
	 * and its canonical path is used, or the bare name when it isn't found; with a base path, the
	 * name is joined to it. The suffix picks the loader, and order matters: .gpx.gz, .mif.gz and
	 * .osm.gz are tested before the catch-all .gz that goes to the GDF loader. One exception
	 * aborts the rest of the list and the final requestLoading.
	 */
	protected void openFiles (String path, String [] filenames)
	{
		try
		{
			for (int i=0; i<filenames.length; i++)
			{
				String filename = filenames[i];

				String full_filename;
				if (path == null)
				{
					File file = ((FileLocator)locator).getFile (filename);
					if (file != null)
						full_filename = file.getCanonicalPath ();
					else
						full_filename = filename;
				}
				else
					full_filename = new File (path, filename).getCanonicalPath ();
				
				boolean validName = false;
				FeatureLoader feature_loader = null;
				// Directories are expanded through openDirectory, which calls back into openFiles
				// with the directory as base.
				if (new File (full_filename).isDirectory ())
					openDirectory (full_filename);
				else if (filename.endsWith (".smd"))
				{

					SDFNode props = new SDFNode ();
					props.put ("file", full_filename);
					
					FileDataReader reader = new FileDataReader (full_filename);
					feature_loader = new SMDFeatureLoader (reader, full_filename);
					feature_loader.init (props, locator);
 
				}
				else if (filename.endsWith (".ebmd") || filename.endsWith (".umap"))
				{
					SDFNode props = new SDFNode ();
					
					File file = new File (full_filename);
					if (file != null)
					{
						props.put ("dir", file.getParentFile ().getAbsolutePath ());
						props.put ("file", file.getName ());
						
						// With the native option on, all such maps share one guidance loader
						// registered under a fixed name: it is taken out of the database, given
						// the new map and added back. Because it is already registered, the
						// generic step below skips it.
						if (native_ebmd_loader_extension != null &&  nativeMicromapMenuItem.getSelection ())
						{
							feature_loader = native_ebmd_loader_extension.getNativeEBMDLoader (locator);
							if (feature_loader instanceof EBMDNativeGuidanceFeatureLoader)
							{
								EBMDNativeGuidanceFeatureLoader native_loader = (EBMDNativeGuidanceFeatureLoader)
																				feature_loader;
								
								native_loader.setUpdateRoutingConfig (true);
								native_loader.setName ("EBMDNativeGuidanceFeatureLoader");
								map_panel.getFeatureDatabase ().removeFeatureLoader
															("EBMDNativeGuidanceFeatureLoader");
																									
								native_loader.addMap (full_filename);
							
								map_panel.getFeatureDatabase ().addFeatureLoader (native_loader);								
							}
							else if (feature_loader != null)
							{
								// Any other loader from the extension is named by its path and
								// registered below like the rest.
								feature_loader.setName (full_filename);
							}
						}
						else
						{				
							feature_loader = new EBMDFeatureLoader (full_filename);	
							feature_loader.init (props, locator);
						}					
					}
					else
						Debug.error ("could not open file '" + full_filename);
				}
				else if (filename.endsWith (".mif") || filename.endsWith (".mif.gz"))
				{
					// Settings come from a clone of mifLoadConfig with file set; the OSM and GDF
					// branches set osmFile and gdfFile instead.
					SDFNode props = load_config.getSDFNode ("mifLoadConfig").cloneSDFNode ();
					props.put ("file", full_filename);
				
					feature_loader = new MifFeatureLoader (full_filename);	
					feature_loader.init (props, locator);					
				}
				else if (filename.endsWith (".osm.gz") || filename.endsWith ("osm.bz2") ||
						 filename.endsWith (".osm"))
				{
					SDFNode props = load_config.getSDFNode ("osmLoadConfig").cloneSDFNode ();
					props.put ("osmFile", full_filename);
				
					feature_loader = new OSMFeatureLoaderFile (full_filename);					
					feature_loader.init (props, locator);					
				}
				else if (filename.endsWith (".gpx") || filename.endsWith (".gpx.gz") ||
						 filename.endsWith (".gpz") || filename.endsWith (".gpc"))
				{
					SDFNode props = load_config.getSDFNode ("gpxLoadConfig").cloneSDFNode ();
					props.put ("file", full_filename);
				
					feature_loader = new GPXFeatureLoader (full_filename);					
					
					feature_loader.init (props, locator);
					
					// The counter goes up per GPX file, so the files of one call get 0, 1, 2 and
					// so on.
					feature_loader.setThemeVariation (gpx_counter++);
				}
				else if (filename.endsWith (".gz") || filename.endsWith (".gdf"))
				{
					SDFNode props = load_config.getSDFNode ("gdfLoadConfig").cloneSDFNode ();
					props.put ("gdfFile", full_filename);
				
					feature_loader = new GDFFeatureLoader (full_filename);	
					feature_loader.init (props, locator);
				}
				else if (filename.startsWith ("http://") || filename.endsWith (".cfg"))
				{
					// Config files and http names set validName so they aren't reported as
					// ignored; they create no loader here.
					validName = true;
					
					SDFNode node;
					// Without a base path the raw name is looked up, letting sdf_loader search its
					// resource paths and locators.
					if (path == null)
						node = sdf_loader.getSDFNode (filename);
					else
						node = sdf_loader.getSDFNode (full_filename);
					
					appendSkipAutoAdjust (node.getSDFNode ("featureSources", null));
					appendSkipAutoAdjust (node.getSDFNode ("map.featureSources", null));
					
					// A config with map.layers replaces the whole map: every loader is disposed
					// and the file itself becomes the config. Otherwise only its feature sources
					// replace the current ones, with an optional initial bounding box and initial
					// view.
					if (node.getSDFNode ("map.layers", null) != null)
					{						
						map_panel.getFeatureDatabase ().disposeAllFeatureLoaders ();
						setConfig (full_filename);
					}
					else 
					{	SDFNode feature_props = node.getSDFNode ("map.featureSources", null);
						if (feature_props == null)
							feature_props = node.getSDFNode ("featureSources");

						SDFNode bb_node = node.getSDFNode ("initialBoundingBox", null);

						
						if (bb_node != null)
						{	BoundingBox bb = new BoundingBox ();

							// minX, minY, width and height are read as doubles into the box.
							bb.x = bb_node.getDouble ("minX");
							bb.y = bb_node.getDouble ("minY");
							bb.dx = bb_node.getDouble ("width");
							bb.dy = bb_node.getDouble ("height");
							
							DrawPointTransformation transform = map_panel.getMapNavigator ().getTransformation ();
							transform.setDisplayArea (bb);
							
							map_panel.getMapNavigator ().setTransformation (transform);
						}
						
						map_panel.getFeatureDatabase ().replaceFeatureLoaders (feature_props, locator);
						// Each source name is mapped to this file, so getOpenMapNames can report
						// the config file in place of its sources.
						for (Enumeration names = feature_props.getKeys (); names.hasMoreElements ();)
							source_files.put (names.nextElement (), full_filename);

						SDFNode init_view_node = node.getSDFNode ("initView", null);
						if (init_view_node != null)
						{
							
							DrawPointTransformation transform = map_panel.getMapRenderable ().getTransformation ();

							transform.setPosition (init_view_node.getDouble ("longitude"),
												   init_view_node.getDouble ("latitude"));
							
							transform.setSize (init_view_node.getString ("scale"));
												   
							map_panel.getMapNavigator ().setTransformation (transform);
						}
					}
					// Config files enter the recent list here, since they give no loader for the
					// step below.
					appendRecentFile (full_filename);					
					node.dispose ();
				}
	
				// Each loader gets the cache directory, which is null without -map-cache.
				if (feature_loader != null)
				{	appendRecentFile (full_filename);
					feature_loader.setMapCacheDir (map_cache_dir);
					if (!(feature_loader instanceof EBMDNativeGuidanceFeatureLoader))
						map_panel.getFeatureDatabase ().replaceFeatureLoader (feature_loader);
				}
				else if (!validName)
					Debug.warning ("ignored file " + filename);
			}
			
			// One loading request covers all files of this call.
			map_panel.getMapComponent ().requestLoading ();
		}
		catch (Exception e)
		{
			e.printStackTrace ();
		}
	}
	
	/**
	 * Runs once at startup after the -file arguments, reopening the ini's loadedMaps list only
	 * when the reload option was saved as on. Each entry goes through openFile, so a config path
	 * brings back all its sources at once.
	 */
	private void reloadPreviousLoadedMaps()
	{
		boolean selection = reloadMapsOnStartup.getSelection();
		try
		{
			if (selection)
			{
				Iterator iter = previousLoadedMaps.iterator ();

				while (iter.hasNext ())
				{
					String map = (String)iter.next ();
					openFile (map);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace ();
		}

	}
	
	/**
	 * Removes a loader by name and disposes it. When no loader has that name, the name is taken as
	 * a map inside the native guidance loader, which is removed, has the map unloaded and is added
	 * back. That path returns when the loader enumeration ends, before the map update request at
	 * the bottom.
	 */
	protected void closeFile (String filename)
	{
		FeatureDatabase database = map_panel.getFeatureDatabase ();
		FeatureLoader loader = database.removeFeatureLoader (filename);
		if (loader == null)
		{
			ObjectEnumeration loaders = database.getFeatureLoaders ();
			for (;;)
			{
				loader = (FeatureLoader)loaders.nextObject ();
				if (loader == null)
					return;
				
				if (loader instanceof EBMDNativeGuidanceFeatureLoader)
				{ EBMDNativeGuidanceFeatureLoader native_loader = (EBMDNativeGuidanceFeatureLoader)loader;
					
					map_panel.getFeatureDatabase ().removeFeatureLoader
									("EBMDNativeGuidanceFeatureLoader");
					native_loader.unloadMap (filename);												
					try
					{
						map_panel.getFeatureDatabase ().addFeatureLoader (native_loader);
					}
					catch (Exception e)
					{
						e.printStackTrace ();
					}
				}
			}
		}
		else
			loader.dispose ();
		
		map_panel.getMapComponent ().requestMapUpdate ();
		
	}
	
	/**
	 * Removes each loader by name and disposes it, then requests one map update.
	 */
	protected void closeAllFiles ()
	{
		FeatureDatabase database = map_panel.getFeatureDatabase ();
		
		ObjectEnumeration loader_names = database.getFeatureLoaderNames ();
		for (;;)
		{
			String loader_name = (String)loader_names.nextObject ();
			if (loader_name == null)
				break;
			
			FeatureLoader loader = database.removeFeatureLoader (loader_name);
			loader.dispose ();
		}
		
		map_panel.getMapComponent ().requestMapUpdate ();
	}
	
	/**
	 * Does nothing without a cache directory. Otherwise all files are closed first, then plain
	 * files directly inside the cache directory are deleted; subdirectories are left alone.
	 */
	protected void clearMapCache ()
	{
		if (map_cache_dir != null)
		{
			closeAllFiles ();
			
			File file = new File (map_cache_dir);
			if (file.isDirectory ())
			{
				File [] files = file.listFiles ();
				for (int i=0; files != null && i<files.length; i++)
				{
					if (files[i].isFile ())
						files[i].delete ();
				}
			}
		}
	}
	
	protected void showAbout ()
	{
		DialogAbout dialog = new DialogAbout (shell, "MapVizard", "MapVizard.jar");
		dialog.setAboutText (about_text);
		dialog.open ();
	}
	
	/**
	 * With both expiration values set, the about dialog is shown, then the program exits if the
	 * current year is later, or is the same year with Calendar.MONTH at or past expiration_month.
	 * Calendar.MONTH counts from 0, so expiration_month 3 exits from the fourth month on.
	 */
	protected void checkValid ()
	{
		if (expiration_year != null && expiration_month != null)
		{
			showAbout ();
			Calendar cal = Calendar.getInstance ();
			int year = cal.get (Calendar.YEAR);
			int month = cal.get (Calendar.MONTH);
			if (year > expiration_year.intValue () ||
				year == expiration_year.intValue () && month >= expiration_month.intValue ())
				System.exit (0);
		}
	}
	
	/**
	 * Runs from the shell's dispose listener. GPS settings are written into the ini node before
	 * storeIniFile saves it; a failure there is printed and the GPS clients are still disposed.
	 */
	protected void handleDispose ()
	{
		try
		{
			gpsdTracker.writeConfig(map_vizard_ini);
			gpsdSimulation.writeConfig(map_vizard_ini);
			storeIniFile ();
		}
		catch (Exception e)
		{
			e.printStackTrace ();
		}
		gpsdTracker.dispose();
		gpsdTracker = null;
		gpsdSimulation.dispose();
		gpsdSimulation = null;
	}
	
	/**
	 * Each setting is read in its own try, so a bad value resets only that setting. A missing or
	 * unreadable file gives an empty node, and the later getters then return their defaults.
	 */
	public void loadIniFile ()
	{
		try
		{
			SDFParser parser = new SDFParser ();
			map_vizard_ini = parser.parseStream (new FileInputStream (INI_FILE), INI_FILE);	
		}
		catch (Exception e)
		{
			Debug.warning ("ini file '" + INI_FILE + "' not found, using default values");
			map_vizard_ini = new SDFNode ();
		}
		
		try
		{
			theme = map_vizard_ini.getString ("theme", themes[1]);
		}
		catch (Exception e)
		{
			e.printStackTrace ();
			theme = themes[1];
		}
		
		try
		{
			projection = map_vizard_ini.getString ("projection", projections[5]);
		}
		catch (Exception e)
		{
			e.printStackTrace ();
			projection = projections[5];
		}
		
		try
		{
			background = map_vizard_ini.getString ("background", null);
		}
		catch (Exception e)
		{
			e.printStackTrace ();
		}
	
		try
		{
			recent_files = map_vizard_ini.getVector ("recentFiles", new Vector ());
		}
		catch (Exception e)
		{
			e.printStackTrace ();
			recent_files = new Vector ();
		}

		try
		{
			previousLoadedMaps = map_vizard_ini.getVector ("loadedMaps", new Vector ());
		}
		catch (Exception e)
		{
			e.printStackTrace ();
			previousLoadedMaps = new Vector ();
		}
		
		try
		{
			routeInput = map_vizard_ini.getVector ("routeInput", new Vector ());
		}
		catch (Exception e)
		{
			e.printStackTrace ();
			routeInput = new Vector ();
		}

		try
		{
			simulationFilenames = map_vizard_ini.getVector ("simulationFilenames", new Vector ());
		}
		catch (Exception e)
		{
			e.printStackTrace ();
			simulationFilenames = new Vector ();
		}

	}
	
	/**
	 * Copies window bounds, options, history and open maps into the ini node and writes it to
	 * INI_FILE; the stream is closed in finally even when writing fails.
	 */
	public void storeIniFile () throws Exception
	{
	
		Rectangle bounds = shell.getBounds ();
		map_vizard_ini.setInteger ("mainX", bounds.x);
		map_vizard_ini.setInteger ("mainY", bounds.y);
		map_vizard_ini.setInteger ("mainWidth", bounds.width);
		map_vizard_ini.setInteger ("mainHeight", bounds.height);
			
		map_vizard_ini.setBoolean ("autoAdjustView", autoAdjustMenuItem.getSelection ());
		if (native_ebmd_loader_extension != null)
			map_vizard_ini.setBoolean ("nativeMicroMap", nativeMicromapMenuItem.getSelection ());
		map_vizard_ini.setString ("theme", theme);
		map_vizard_ini.setString ("projection", projection);
		map_vizard_ini.setString ("background", background);
		
		if (route_matcher_extension != null)
		{
			map_vizard_ini.setBoolean ("gpxMatcherDebugEnabled", routeMatcherDebugMenuItem.getSelection ());
			map_vizard_ini.setBoolean ("gpxMatcherRealtimeEnabled", routeMatcherRealtimeMenuItem.getSelection ());
	
			map_vizard_ini.setInteger ("gpxMatcherDataset", getSelectedRouteMatcherDataset ());
			map_vizard_ini.setInteger ("gpxMatcherModel", getSelectedRouteMatcherModel ());			
		}
		
		map_vizard_ini.put ("recentFiles", recent_files);		

		// File-name mode gives native maps by name and config sources by their config file, the
		// form openFile takes again at the next startup.
		Vector currentMaps = new Vector ();
		currentMaps.addAll (getOpenMapNames (true));
		map_vizard_ini.put ("loadedMaps", currentMaps);			
		map_vizard_ini.setBoolean ("reloadMapsOnStartup", reloadMapsOnStartup.getSelection ());
		
		// Combo contents are saved only when the routing or simulation panel exists.
		if (control_panel.routing_panel != null)
		{
			Vector routeInputVector = new Vector ();
			String [] vals = control_panel.routing_panel.posCombo.getItems();
			for(int i=0;i<vals.length;i=i+1)
			{
				routeInputVector.add(vals[i]);
			}
			map_vizard_ini.put ("routeInput", routeInputVector);
		}	
		
		if (control_panel.simulationPanel != null)
		{
			Vector filenameVector = new Vector ();
			String [] vals = control_panel.simulationPanel.filenameCombo.getItems();
			for(int i=0;i<vals.length;i=i+1)
			{
				filenameVector.add(vals[i]);
			}
			map_vizard_ini.put ("simulationFilenames", filenameVector);
		}
		
		FileOutputStream ini_out = new FileOutputStream (INI_FILE);
		try
		{
			SDFWriter.write (ini_out, map_vizard_ini);
		}
		finally
		{
			ini_out.close ();
		}
	
	}
	
	/**
	 * Unregisters the auto-adjust listener, then disposes the shell, which ends the event loop in
	 * run and fires handleDispose.
	 */
	public void dispose ()
	{
		map_panel.getFeatureDatabase ().removeFeatureDatabaseListener (auto_adjust_listener);
		auto_adjust_listener = null;
		
		shell.dispose ();
	}
	
	/**
	 * Joins the theme names of the given files with commas and no spaces: two files give
	 * name1,name2, and an empty array gives an empty string.
	 */
	protected String getTitle (String [] files)
	{
		String result = "";
		for (int i=0; i<files.length; i++)
		{
			String name = SDFLoader.getThemeName (files[i]);
			if (i > 0)
				result += ",";
			result += name;
		}
		return result;
	}
	
	/**
	 * Appends a part after a comma and skips null parts: ("", t) gives t, (t, p) gives t,p, and a
	 * null background leaves t,p unchanged.
	 */
	private String addConfigPart (String config, String part)
	{
		if (config == null)
			config = "";
		
		if (part == null)
			return config;
		if (config.length () == 0)
			return part;
				
		return config + "," + part;
	}
	
	/**
	 * Looks the label up in backgrounds. If the entry recommends a projection other than the
	 * current one, asks whether to switch and, on yes, updates projection and the Projection radio
	 * items. The background's file is then stored and the config reloaded either way; an unknown
	 * label changes nothing.
	 */
	public void setBackground (String background_name)
	{
		for (int i=0; i<backgrounds.length; i+=3)
		{
			if (backgrounds[i].equals (background_name))
			{
				String recomm_projection = backgrounds[i+2];
				
				if (recomm_projection != null)
				{
					for (int j=0; j<projections.length; j+=2)
					{
						// With the Mercator recommendation the match is at j 2, and the current
						// projection is compared with element 3.
						if (projections[j].equals (recomm_projection) && !projection.equals (projections[j+1]))
						{
							MessageBox message_box = new MessageBox (shell, SWT.YES | SWT.NO | SWT.ICON_QUESTION);
							String message = "For best rendering quality and performance, it is recommended to change projection to " +
											 recomm_projection + ". Change projection now?";
							message_box.setMessage (message);
						
							if (message_box.open () == SWT.YES)
							{
								projection = projections[j+1];
								for (MenuItem item : projectionMenu.getItems ())
									item.setSelection (projection.equals (item.getData ()));
							}
						}
					}
				}
				background = backgrounds[i+1];
				updateConfig ();
				break;
			}
		}
	}
	
	/**
	 * Joins the theme, projection and background files into one comma-separated string, leaving
	 * the background out when null, and loads it.
	 */
	public void updateConfig ()
	{
		String config = "";
		
		config = addConfigPart (config, theme);
		config = addConfigPart (config, projection);
		config = addConfigPart (config, background);

		setConfig (config);
	}

	/**
	 * Loads the SDF node for the config string, takes the resource locator from sdf_loader and
	 * re-initializes the map panel, control panel and edit extension from that node; errors are
	 * printed.
	 */
	public void setConfig (String config)
	{
		try
		{
			// This local theme hides the field of the same name.
			SDFNode theme = sdf_loader.getSDFNode (config);
			
			locator = sdf_loader.getDefaultResourceLocator ();
			map_panel.init (theme, locator);
			
			control_panel.initTheme ();
			
			map_panel.getMapComponent ().requestMapUpdate ();
			
			if (edit_extension != null)
				edit_extension.initTheme ();
			
		}
		catch (Exception e)
		{
			e.printStackTrace ();
		}
		
	}
	
	/**
	 * With fileNames true, the native guidance loader contributes its map names instead of its own
	 * name, and a source from a config file that file's path, once.
	 */
	private Vector getOpenMapNames (boolean fileNames)
	{
		Vector mapNames = new Vector ();
		FeatureDatabase db = map_panel.getFeatureDatabase ();
		ObjectEnumeration loaders = db.getFeatureLoaders ();
		for (;;)
		{
			FeatureLoader loader = (FeatureLoader)loaders.nextObject ();
			if (loader != null)
			{
				// In name mode each loader is listed under its own name, the form the Close menu
				// passes back to closeFile.
				if (fileNames)
				{
					if (loader instanceof EBMDNativeGuidanceFeatureLoader)
					{
						EBMDNativeGuidanceFeatureLoader native_loader = (EBMDNativeGuidanceFeatureLoader)loader;
						for (Iterator mapNameIterator = native_loader.getMapNames ().iterator (); mapNameIterator.hasNext ();)
						{
							mapNames.add (mapNameIterator.next ());
						}
					}
					else if (!mapNames.contains (source_files.getOrDefault (loader.getName (), loader.getName ())))
						mapNames.add (source_files.getOrDefault (loader.getName (), loader.getName ()));
				}
				else 
					mapNames.add (loader.getName ());
			}
			else
				break;
		}
		
		return mapNames;
	}
	
	/**
	 * Copies the usage text from the class path to standard output one character at a time.
	 */
	public void printUsage ()
	{
		Reader reader = new InputStreamReader (this.getClass ().getClassLoader ().getResourceAsStream (
				"com/galrodor/map/geomap/app/MapVizard/resources/usage.txt"));
		try
		{
			for (;;)
			{
				int value = reader.read ();
				if (value < 0)
					break;
	
				System.out.print ((char)value);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace ();
		}
		finally
		{
			try
			{
				reader.close ();
			}
			catch (IOException e)
			{
				e.printStackTrace ();
			}
		}
	}
	
	/**
	 * Entry point: -help prints usage and returns, a handled shell command returns, and otherwise
	 * the window runs until its shell is disposed. Teardown afterwards disposes the extensions,
	 * map panel, display and SDF nodes and clears the fields; any exception is printed.
	 */
	public void run (String [] args)
	{
		try
		{
			CommandLineArgs cmd_line = new CommandLineArgs (args);
				
			if (cmd_line.isParamSet ("help"))
				printUsage ();
			else if (ShellCommands.runShellCommands (cmd_line))
				return;
			else
			{
			
				init (cmd_line);
				
				shell.open ();
				
				// The listener makes handleDispose run whenever the shell goes away, through Exit
				// or the window's close button.
				shell.addDisposeListener (new DisposeListener ()
					{	public void widgetDisposed (DisposeEvent event)
						{	MapVizardBase.this.handleDispose ();
						}
					});
				
				// Runs before any file opens and may end the program.
				checkValid ();
				
				String [] files = cmd_line.getParamValueArray ("file");
				
				if (files != null && files.length > 0)
					openFiles (null, files);
				

				reloadPreviousLoadedMaps();
				// Standard SWT loop: dispatch pending events and sleep when there are none.
				while (!shell.isDisposed ())
				{
					if (!display.readAndDispatch ())
						display.sleep ();
				}

					
				if (edit_extension != null)
				{
					edit_extension.dispose ();
					edit_extension = null;
				}				
				
				if (route_matcher_extension != null)
				{
					route_matcher_extension.dispose ();
					route_matcher_extension = null;
				}
				
				control_panel = null;

				// map_panel is disposed before the display it was created on.
				map_panel.dispose ();
				map_panel = null;

				display.dispose ();
				display = null;
				map_vizard_ini.dispose ();
				map_vizard_ini = null;
				load_config.dispose ();
				load_config = null;
				locator = null;
				trackGpsMenuItem = null;
				shell = null;
				
				Debug.output ("MapVizard disposed");
			
			}
		}
		catch (Exception e)
		{
			e.printStackTrace ();
		}
	}
	
	/**
	 * Label/key pairs for matching models, indexed like route_matcher_datasets: the ini's
	 * gpxMatcherModel index i selects the key at 2*i+1.
	 */
	protected String [] route_matcher_models = new String [] { "Car with raw GPS", "car_rgps",
			"Car with preprocessed GPS", "car_igps", "Truck with raw GPS", "truck_rgps",
			"Truck with preprocessed GPS", "truck_igps" };
	
	/**
	 * Only when non-null do the File menu offer the native loader option and openFiles take the
	 * native path.
	 */
	protected NativeEBMDLoaderExtension native_ebmd_loader_extension = null;
}
