/*
 * Runs an SCGI server that renders map tiles and free-form maps on request. The constructor reads
 * the command line, sets up an SDF loader with resource paths, and parses the SCGI address. run()
 * then registers seven nested request handlers and serves requests in an endless loop. Tile
 * handlers receive a tiler configuration as the request body and reuse tilers from a list matched
 * by parsed-configuration equality. GetMap reuses one GeoMapServerComponent per theme string, kept
 * in a hashtable. After every request, maintain() frees cached memory once heap use reaches 80% of
 * the maximum, and the Clear handlers drop cache entries so the next request rebuilds them.
 */
package com.galrodor.map.geomap.app.GeoMapServer;

import com.galrodor.map.geomap.app.GeoMapTiler.GeoMapTiler;
import com.galrodor.map.geomap.app.GeoMapTiler.TileEnumeration;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.gui.awt.MapComponentAWTGraphics;
import com.galrodor.map.geomap.layout.street.StreetMapRenderable;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.render.FormatConstants;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.awt.RenderEngineGraphics;
import com.galrodor.map.geomap.render.awt.RenderEngineGraphics2D;
import com.galrodor.map.geomap.render.pdf.RenderEngineIText;
import com.galrodor.map.geomap.render.svg.RenderEngineBatik;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.locator.awt.AWTHttpResourceLocator;
import com.galrodor.map.geomap.util.locator.awt.AWTSDFLoader;
import com.galrodor.map.geomap.util.thread.Scheduler;
import com.galrodor.scgi.SCGIHandlerMethodDispatcher;
import com.galrodor.scgi.SCGIMethod;
import com.galrodor.scgi.SCGIParameterException;
import com.galrodor.scgi.SCGIParameters;
import com.galrodor.scgi.SCGIResult;
import com.galrodor.sdf.SDFNode;
import com.galrodor.sdf.parser.SDFParser;
import com.galrodor.sdf.util.CommandLineArgs;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

public class GeoMapServer
{
    /**
     * Printed by printUsage for --help, and also when --scgi is absent, since the server cannot
     * start without an address.
     */
    static String usage =
    "Usage: GeoMapServer [OPTIONS]\n"+
    "  Serves rendered maps via scgi.\n"+
    "\n"+
    "Server Options:\n"+
    "  --resourcedir <dir>    adds lookup directory for finding themes and resources\n"+
    "  --multi-core <core-num>  number of cpu cores that can be used by the server\n"+
    "  --scgi [<ip>:]<port>   scgi interface ip and port\n"+
    "\n"+
    "Misc options:\n"+
    "  --redirect-out < file> \n"+
    "              redirects output stream to specified file\n"+
    "  --redirect-err < file> \n"+
    "              redirects error stream to specified file\n"+
    "  --keep-logs\n"+
    "              log files are not cleared when restarting server\n"+
    "  --help                 print this help screen\n";

    /**
     * Holds the host part of "host:port", or the whole --scgi value when it starts with "/". It is
     * null when --scgi is only a port number.
     */
    String scgi_interface = null;
    /**
     * Stays -1 when --scgi is a value starting with "/", so the dispatcher gets an interface with
     * no port.
     */
    int scgi_port = -1;

    /**
     * Maps the theme string, exactly as sent in the request, to its GeoMapServerComponent. Entries
     * are created lazily by getGeoMapServerComponent and removed by clearGeoMapServerComponent or
     * clear().
     */
    Hashtable server_components = new Hashtable();
    /**
     * Holds GeoMapTilerEntry objects that are searched linearly by configuration; entries are
     * added only after their tiler has been created successfully.
     */
    Vector tiler_entries = new Vector();
    SDFParser sdf_parser = null;
    AWTSDFLoader sdf_loader = null;

    /**
     * Stays null unless --multi-core is given; when set, one scheduler is shared by every tiler
     * created afterwards.
     */
    Scheduler scheduler = null;


    /**
     * Only reads settings; no connection is opened until run(). A bad number in --scgi or
     * --multi-core throws NumberFormatException, which main reports before exiting with status 1.
     */
    public GeoMapServer( CommandLineArgs cmd_line )
    throws Exception
    {
        super();

        // Turns off ImageIO's disk cache, so streams used by ImageIO.write in createRaster are
        // handled in memory.
        ImageIO.setUseCache( false );

        sdf_parser = new SDFParser();

        sdf_loader = new AWTSDFLoader();
        // Default locators are added first and the HTTP locator after them, so the HTTP locator
        // comes last in the lookup order.
        sdf_loader.appendDefaultResourceLocators();
        sdf_loader.appendResourceLocator( new AWTHttpResourceLocator() );

        // add resource dirs
        {
            // Every --resourcedir value is passed to prependResourcePath in the order given on the
            // command line.
            Enumeration resource_dirs = cmd_line.getParamValues( "resourcedir" );
            while( resource_dirs.hasMoreElements() )
                sdf_loader.prependResourcePath( (String)resource_dirs.nextElement() );
        }

        String scgi = cmd_line.getParamValue( "scgi" );
        if( scgi == null )
            throw new Exception( "missing parameter 'scgi'" );
        int index = scgi.indexOf( ":" );
        if( index >= 0 )
        {
            scgi_interface = scgi.substring( 0, index );
            scgi_port = Integer.parseInt( scgi.substring( index+1, scgi.length() ) );
        }
        else
        {
            if( scgi.startsWith( "/" ) )
            {
                scgi_interface = scgi;
            }
            else
                scgi_port = Integer.parseInt( scgi );
        }

        String multi_core_str = cmd_line.getParamValue( "multi-core" );
        if( multi_core_str != null )
        {
            int core_num = Integer.parseInt( multi_core_str );
            scheduler = new Scheduler( "GeoMapServerScheduler", core_num );
        }
    }

    /**
     * Never returns normally. An exception thrown by the dispatcher leaves the loop and reaches
     * main, which exits the process.
     */
    public void run()
    throws Exception
    {
        SCGIHandlerMethodDispatcher handler = new SCGIHandlerMethodDispatcher( scgi_interface, scgi_port );
        handler.addMethod( new GetTileMethod() );
        handler.addMethod( new GetTilePackMethod() );
        handler.addMethod( new GetTileHeaderMethod() );
        handler.addMethod( new GetMapMethod() );
        handler.addMethod( new ClearAllResourcesMethod() );
        handler.addMethod( new ClearMapResourcesMethod() );
        handler.addMethod( new ClearTileResourcesMethod() );

        while( true )
        {
            handler.nextRequest();

            // Runs between requests, so memory trimming never interleaves with rendering on this
            // thread.
            maintain();
        }
    }

    /**
     * Frees caches only under memory pressure, and the caches stay registered. For example, with a
     * maximum of 1000 MB and 700 MB in use it returns at once, while with 850 MB in use every
     * tiler and component clears its memory.
     */
    protected void maintain()
    {
        Runtime runtime = Runtime.getRuntime();
        // Used memory is totalMemory minus freeMemory, compared against 80% of maxMemory.
        if( (runtime.totalMemory() - runtime.freeMemory()) < (runtime.maxMemory() * 0.8) ) return;

        for( int i=0; i < tiler_entries.size(); i++ )
        {
            GeoMapTilerEntry entry = (GeoMapTilerEntry)tiler_entries.elementAt(i);
            entry.geomap_tiler.clearMemory();
        }

        {
            Enumeration server_comp_enum = server_components.elements();
            while( server_comp_enum.hasMoreElements() )
            {
                GeoMapServerComponent component = (GeoMapServerComponent)server_comp_enum.nextElement();
                component.clearMemory();
            }
        }
    }

    /**
     * Replaces both collections rather than emptying them, so every tiler and component is rebuilt
     * on the next request. The loader, parser and scheduler are kept.
     */
    protected void clear()
    {
        server_components = new Hashtable();
        tiler_entries = new Vector();
    }

    /**
     * Creates and caches a component on the first request for a theme. If the constructor throws,
     * nothing is stored and the next request tries again.
     */
    protected GeoMapServerComponent getGeoMapServerComponent( String config )
    throws Exception
    {
        GeoMapServerComponent component = (GeoMapServerComponent)server_components.get( config );
        if( component == null )
        {
            component = new GeoMapServerComponent( config );
            server_components.put( config, component );
        }

        return component;
    }

    protected void clearGeoMapServerComponent( String config )
    {
        server_components.remove( config );
    }

    /**
     * Parses the request text into an SDFNode so the lookup compares parsed nodes with equals
     * instead of raw strings.
     */
    protected GeoMapTiler getGeoMapTiler( String config )
    throws Exception
    {
        SDFNode node = sdf_parser.parseString( config );
        return getGeoMapTiler( node );
    }

    /**
     * Linear search that returns the first entry whose configuration equals config. On a miss, it
     * creates a tiler and appends it only after createGeoMapTiler has succeeded.
     */
    protected GeoMapTiler getGeoMapTiler( SDFNode config )
    throws Exception
    {
        for( int i=0; i < tiler_entries.size(); i++ )
        {
            GeoMapTilerEntry entry = (GeoMapTilerEntry)tiler_entries.elementAt(i);
            if( entry.configuration.equals( config ) )
                return entry.geomap_tiler;
        }

        GeoMapTilerEntry entry = new GeoMapTilerEntry();
        entry.configuration = config;
        entry.geomap_tiler = createGeoMapTiler( config );
        tiler_entries.addElement( entry );

        return entry.geomap_tiler;
    }

    protected GeoMapTiler createGeoMapTiler( SDFNode config )
    throws Exception
    {
        GeoMapTiler map_tiler = new GeoMapTiler();
        // The scheduler is attached before initConfig, so the tiler already has it while its
        // configuration is loaded.
        if( scheduler != null )
            map_tiler.setScheduler( scheduler );
        map_tiler.initConfig( sdf_loader, config );
        return map_tiler;
    }

    protected void clearGeoMapTiler( String config )
    throws Exception
    {
        SDFNode node = sdf_parser.parseString( config );
        clearGeoMapTiler( node );
    }

    /**
     * Removes only the first matching entry and does nothing if none matches; a later request with
     * the same configuration creates a new tiler.
     */
    protected void clearGeoMapTiler( SDFNode config )
    throws Exception
    {
        for( int i=0; i < tiler_entries.size(); i++ )
        {
            GeoMapTilerEntry entry = (GeoMapTilerEntry)tiler_entries.elementAt(i);
            if( entry.configuration.equals( config ) )
            {
                tiler_entries.removeElementAt( i );
                break;
            }
        }
    }

    public static void printUsage()
    {
        System.out.println( usage );
    }

    /**
     * Must run before any AWT or ImageIO use, because it sets headless mode and redirects the
     * output streams; main calls it before constructing the server.
     */
    public static void initSystem( CommandLineArgs cmd_line )
    throws FileNotFoundException
    {
        System.setProperty( "java.awt.headless", "true" );

        // With --keep-logs, the redirect files are opened in append mode; otherwise they are
        // truncated on each start.
        boolean append = cmd_line.isParamSet( "keep-logs" );

        String redirect_out = cmd_line.getParamValue( "redirect-out" );
        if( redirect_out != null )
        {
            File file = new File( redirect_out );
            // getParentFile is null for a bare file name, in which case no directories are
            // created.
            if( file.getParentFile() != null )
                file.getParentFile().mkdirs();
            System.setOut( new PrintStream( new FileOutputStream( file, append ) ) );
        }

        String redirect_err = cmd_line.getParamValue( "redirect-err" );
        if( redirect_err != null )
        {
            File file = new File( redirect_err );
            if( file.getParentFile() != null )
                file.getParentFile().mkdirs();
            System.setErr( new PrintStream( new FileOutputStream( file, append ) ) );
        }
    }

    /**
     * --help takes precedence over --scgi. Any exception, whether from setup or from the request
     * loop, prints a stack trace and exits with status 1.
     */
    public static void main( String[] args )
    {
        try
        {
            CommandLineArgs cmd_line = new CommandLineArgs( args );

            if( cmd_line.isParamSet( "help" ) )
                printUsage();
            else if( cmd_line.isParamSet( "scgi" ) )
            {
                initSystem( cmd_line );

                GeoMapServer server = new GeoMapServer( cmd_line );
                server.run();
            }
            else
                printUsage();
        }
        catch( Exception e )
        {
            e.printStackTrace();
            System.exit( 1 );
        }
    }


    /**
     * Renders one tile. The request body is the tiler configuration text, and the "id" parameter
     * selects the tile.
     */
    class GetTileMethod extends SCGIMethod
    {
        final String[] EXAMPLES = null;

        public GetTileMethod()
        {
            super( "GetTile" );
        }

        public void execute( SCGIParameters parameters, byte[] content )
        throws Exception
        {
            // Decodes the body with the platform default charset before parsing it as SDF.
            String config_str = new String( content );
            GeoMapTiler geomap_tiler = getGeoMapTiler( config_str );

            long id = parameters.getLong( "id" );

            SCGIResult result = new SCGIResult();

            // The content type comes from the tiler's format name, so "png" gives "image/png".
            result.setType( "image/"+geomap_tiler.getTileFormat() );
            BoundingBox bb = new BoundingBox();
            // getTile writes the image into the result stream and fills bb with the tile's extent.
            geomap_tiler.getTile( id, result.getOutputStream(), bb );
            result.setParameter( "Tile-ID", Long.toString( id ) );

            // Sent as minX,minY,maxX,maxY. For example, x=10, dx=0.5, y=50, dy=0.25 gives
            // "10.0,50.0,10.5,50.25".
            result.setParameter( "Tile-BB", Double.toString( bb.x )+","+bb.y+","+(bb.x+bb.dx)+","+(bb.y+bb.dy) );

            sendResult( result );
        }

        public String getShortDescription()
        {
            return "Renders a map tile for the OneStepAhead Mosaic server.";
        }

        public String[] getExamples()
        {
            return EXAMPLES;
        }

        public void getDescription( SCGIResult result )
        {
            appendParameterDescription( result, "id" , "Id of the tile." );
        }
    }

    /**
     * Streams every tile of the pack that contains tile "id" as parts of one multi-part response,
     * each part with its own Tile-ID and Tile-BB.
     */
    class GetTilePackMethod extends SCGIMethod
    {
        final String[] EXAMPLES = null;

        public GetTilePackMethod()
        {
            super( "GetTilePack" );
        }

        public void execute( SCGIParameters parameters, byte[] content )
        throws Exception
        {
            String config_str = new String( content );
            GeoMapTiler geomap_tiler = getGeoMapTiler( config_str );

            long id = parameters.getLong( "id" );
            TileEnumeration tile_enum = geomap_tiler.getTilePack( id );

            // startMultiResult must come before the first part and finishMultiResult after the
            // last, including when the pack yields no tiles.
            startMultiResult();

            BoundingBox bb = new BoundingBox();
            // A fresh result is created for each nextTile call, and bb is reused and overwritten
            // on each call. The result passed to the call that returns END is never sent.
            while( true )
            {
                SCGIResult result = new SCGIResult();
                long tile_id = tile_enum.nextTile( result.getOutputStream(), bb );

                if( tile_id == TileEnumeration.END )
                    break;

                result.setType( "image/"+geomap_tiler.getTileFormat() );
                result.setParameter( "Tile-ID", Long.toString( tile_id ) );
                result.setParameter( "Tile-BB", Double.toString( bb.x )+","+bb.y+","+(bb.x+bb.dx)+","+(bb.y+bb.dy) );

                sendMultiResultPart( result );
            }

            finishMultiResult();
        }

        public String getShortDescription()
        {
            return "Renders a map tile pack for the OneStepAhead Mosaic server.";
        }

        public String[] getExamples()
        {
            return EXAMPLES;
        }

        public void getDescription( SCGIResult result )
        {
            appendParameterDescription( result, "id" , "Id of on of the tiles in the tile pack." );
        }
    }

    /**
     * Returns the tiler's header as text/plain; the only input is the configuration text in the
     * request body.
     */
    class GetTileHeaderMethod extends SCGIMethod
    {
        final String[] EXAMPLES = null;

        public GetTileHeaderMethod()
        {
            super( "GetTileHeader" );
        }

        public void execute( SCGIParameters parameters, byte[] content )
        throws Exception
        {
            String config_str = new String( content );
            GeoMapTiler geomap_tiler = getGeoMapTiler( config_str );

            SCGIResult result = new SCGIResult();

            result.setType( "text/plain" );
            geomap_tiler.writeHeader( result.getOutputStream() );
            sendResult( result );
        }

        public String getShortDescription()
        {
            return "Returns the header file for a given GeoMapTiler configuration.";
        }

        public String[] getExamples()
        {
            return EXAMPLES;
        }

        public void getDescription( SCGIResult result )
        {
        }
    }

    /**
     * Renders an arbitrary map area. The "theme" parameter selects the cached component, and the
     * other parameters are read by createMap.
     */
    class GetMapMethod extends SCGIMethod
    {
        final String[] EXAMPLES = {
            "width=500&height=500&longitude=11.1&latitude=51&scale=1000&type=png&theme=osa-umap-germany.cfg",
            "longitude=11.1&latitude=51&scale=1000&type=pdf&theme=osa-umap-germany.cfg"
        };

        public GetMapMethod()
        {
            super( "GetMap" );
        }

        public void execute( SCGIParameters parameters, byte[] content )
        throws Exception
        {
            String theme = parameters.getString( "theme" );

            GeoMapServerComponent component = getGeoMapServerComponent( theme );

            SCGIResult result = new SCGIResult();

            component.createMap( parameters, result );

            sendResult( result );
        }

        public String getShortDescription()
        {
            return "Renders an arbitrary part of the map. The layout of the map and the output format can be chosen freely.";
        }

        public String[] getExamples()
        {
            return EXAMPLES;
        }

        public void getDescription( SCGIResult result )
        {
            appendParameterDescription( result, "theme" , "The theme that defines the layout of the map (colors, line styles, symbols, etc." );
            appendParameterDescription( result, "latitude" , "Latitude of the center of the rendered map." );
            appendParameterDescription( result, "longitude" , "Longitude of the center of the rendered map." );
            appendParameterDescription( result, "scale" , "Size of the visible map area in metres." );
            appendParameterDescription( result, "bounds" , "Bounding box of the visible map area. The syntax is <i>mininmal longitude,minimal latitude,maximal longitude,maximal latitude</i>" );
            appendParameterDescription( result, "type" , "Image type of the rendered map. The image type can either be one of the raster formats <i>jpg</i>, <i>png</i>, <i>gif</i>, and <i>bmp</i>, or one of the vector formats <i>pdf</i> and <i>svg</i>. You can use the special type <i>meta</i> to receive meta information on the generated image in json format." );
            appendParameterDescription( result, "width" , "Width of the image." );
            appendParameterDescription( result, "height" , "Height of the image." );
            appendParameterDescription( result, "pageFormat" , "Page format of the image. Can be A0-A9 or B0-B9. Default is A4. Works for vector images only." );
            appendParameterDescription( result, "orientation" , "Orientation of the page format. Can be portait or landscape. Default is landscape. Works for vector images only." );
            appendParameterDescription( result, "alpha" , "If \"true\", the image includes an alpha channel. Works for raster images only." );
        }
    }

    /**
     * Drops every cached tiler and component through clear().
     */
    class ClearAllResourcesMethod extends SCGIMethod
    {
        final String[] EXAMPLES = {};

        public ClearAllResourcesMethod()
        {
            super( "ClearAllResources" );
        }

        public void execute( SCGIParameters parameters, byte[] content )
        throws Exception
        {
            clear();
            sendResult( "ok" );
        }

        public String getShortDescription()
        {
            return "Clears all server resources.";
        }

        public String[] getExamples()
        {
            return EXAMPLES;
        }

        public void getDescription( SCGIResult result )
        {
        }
    }

    /**
     * Drops only the component for the given theme; tiler entries are not touched.
     */
    class ClearMapResourcesMethod extends SCGIMethod
    {
        final String[] EXAMPLES = {};

        public ClearMapResourcesMethod()
        {
            super( "ClearMapResources" );
        }

        public void execute( SCGIParameters parameters, byte[] content )
        throws Exception
        {
            String theme = parameters.getString( "theme" );

            clearGeoMapServerComponent( theme );

            sendResult( "ok" );
        }

        public String getShortDescription()
        {
            return "Clears all resources for the given map theme.";
        }

        public String[] getExamples()
        {
            return EXAMPLES;
        }

        public void getDescription( SCGIResult result )
        {
            appendParameterDescription( result, "theme" , "The theme that defines the layout of the map." );
        }
    }

    /**
     * Parses the body exactly as GetTile does, so the same configuration text matches the cached
     * entry.
     */
    class ClearTileResourcesMethod extends SCGIMethod
    {
        final String[] EXAMPLES = {};

        public ClearTileResourcesMethod()
        {
            super( "ClearTileResources" );
        }

        public void execute( SCGIParameters parameters, byte[] content )
        throws Exception
        {
            // The body is decoded with the platform default charset, the same as in the tile
            // handlers.
            String config_str = new String( content );
            clearGeoMapTiler( config_str );

            sendResult( "ok" );
        }

        public String getShortDescription()
        {
            return "Clears all resources for the given map tiler configuration.";
        }

        public String[] getExamples()
        {
            return EXAMPLES;
        }

        public void getDescription( SCGIResult result )
        {
        }
    }

    /**
     * Holds one theme's map component and renderable. Each createMap call sets the renderable's
     * transformation and then renders with an engine chosen by "type", so state left by one
     * request is overwritten by the next.
     */
    class GeoMapServerComponent
    {
        MapComponentAWTGraphics map_component = null;
        StreetMapRenderable map_renderable = null;
        RenderEngineGraphics render_engine = null;

        public GeoMapServerComponent( String theme_file )
        throws Exception
        {
            StreamLocator theme_locator = sdf_loader.getDefaultResourceLocator();
            SDFNode theme_props = sdf_loader.getSDFNode( theme_file );
            // The "widgets" node is removed before init, so the map component never receives it.
            theme_props.remove( "widgets" );

            map_component = new MapComponentAWTGraphics();
            map_component.init( theme_props, theme_locator );
            map_renderable = map_component.getMapRenderable();
            // The render methods call load() themselves before performMapUpdate, rather than
            // relying on automatic loading.
            map_renderable.enableSynchronousLoad( true );
            map_renderable.enableAutoLoad( false );
            render_engine = (RenderEngineGraphics)map_component.getRenderEngine();

            // The theme properties are disposed once init has consumed them; they are not used
            // again.
            theme_props.dispose();
        }

        public void clearMemory()
        {
            map_renderable.clearMemory();
        }

        /**
         * When "bounds" is given, it takes precedence over longitude, latitude and scale, which
         * are read only when "bounds" is absent.
         */
        public void createMap( SCGIParameters parameters, SCGIResult result )
        throws Exception
        {
            // Defaults to "png" and is lower-cased, so "PNG" and "png" select the same branch.
            String file_type = parameters.getString( "type", "png" ).toLowerCase();

            String bounds = parameters.getString( "bounds", null );
            if( bounds != null )
            {
                BoundingBox bb = new BoundingBox();
                try
                {
                    // Reads minLon,minLat,maxLon,maxLat into an origin and a size. For example,
                    // "11,50,12,51" gives x=11, y=50, dx=1, dy=1. Fewer than four tokens, or a
                    // non-number, becomes a parameter error, and extra tokens are ignored.
                    StringTokenizer tokenizer = new StringTokenizer( bounds, "," );
                    bb.x = Double.parseDouble( tokenizer.nextToken() );
                    bb.y = Double.parseDouble( tokenizer.nextToken() );
                    bb.dx = Double.parseDouble( tokenizer.nextToken() ) - bb.x;
                    bb.dy = Double.parseDouble( tokenizer.nextToken() ) - bb.y;
                }
                catch( Exception e )
                { throw new SCGIParameterException( "could not parse bounding box '"+bounds+"'" ); }

                DrawPointTransformation transform = map_renderable.getTransformation();
                transform.setDisplayArea( bb );
            }
            else
            {
                double longitude = parameters.getDouble( "longitude" );
                double latitude = parameters.getDouble( "latitude" );
                double size = parameters.getDouble( "scale" );
                DrawPointTransformation transform = map_renderable.getTransformation();
                transform.setPosition( longitude, latitude );
                transform.setMetricSize( size );
            }

            // Any type other than meta, pdf, svg or svgz goes to createRaster, where ImageIO
            // decides whether the format is supported.
            if( file_type.equals( "meta" ) )
                createMeta( parameters, result );
            else if( file_type.equals( "pdf" ) )
                createPDF( parameters, result );
            else if( file_type.equals( "svg" ) || file_type.equals( "svgz" ) )
                createSVG( parameters, result );
            else
                createRaster( parameters, result );
        }

        /**
         * Returns {width, height}. It starts from the named page format (A4 by default), swaps the
         * two for "landscape", then lets positive "width" and "height" values override each one.
         */
        protected float[] getPageFormat( SCGIParameters parameters )
        throws Exception
        {
            float[] result = new float[2];

            String format = parameters.getString( "pageFormat", "A4" );
            int id = FormatConstants.getFormatIdByName( format );
            if( id < 0 )
                throw new SCGIParameterException( "unknown page format '"+format+"'" );

            result[0] = FormatConstants.FORMAT_WIDTH[id];
            result[1] = FormatConstants.FORMAT_HEIGHT[id];

            // Only "landscape" and "portrait" are accepted; leaving the parameter out keeps the
            // table's width and height unchanged.
            String orientation = parameters.getString( "orientation", null );
            if( orientation != null )
            {
                if( orientation.equals( "landscape" ) )
                {
                    float tmp = result[0];
                    result[0] = result[1];
                    result[1] = tmp;
                }
                else if( !orientation.equals( "portrait" ) )
                    throw new SCGIParameterException( "unknown orientation '"+orientation+"'" );
            }

            // The default -1 marks the value as absent, and zero or negative values are ignored
            // the same way. Values above 8192 are rejected.
            float width = parameters.getFloat( "width", -1 );
            if( width > 0 )
            {
                if( width > 8192 )
                    throw new SCGIParameterException( "vector image width must be between 1 and "+8192 );
                result[0] = width;
            }

            float height = parameters.getFloat( "height", -1 );
            if( height > 0 )
            {
                if( height > 8192 )
                    throw new SCGIParameterException( "vector image height must be between 1 and "+8192 );
                result[1] = height;
            }

            return result;
        }

        /**
         * Renders nothing and returns JSON with the geographic bounds that a width × height image
         * would cover; both sizes default to 512.
         */
        protected void createMeta( SCGIParameters parameters, SCGIResult result )
        throws Exception
        {
            int width = parameters.getInteger( "width", 512 );
            int height = parameters.getInteger( "height", 512 );

            DrawPointTransformation transform = map_renderable.getTransformation();
            transform.setTargetBoundingBox( 0, 0, width, height );
            // Takes the first source box produced after mapping the target rectangle onto the
            // current transformation.
            BoundingBox bb = transform.getSourceBoundingBoxes().getBoundingBoxAt( 0 );

            result.setType( "application/json" );
            // Flushed but not closed, so the result's own stream is left open for sendResult.
            PrintStream print = new PrintStream( result.getOutputStream() );
            print.println( "{" );
            print.println( "\"minLongitude\" : "+bb.x+"," );
            print.println( "\"minLatitude\" : "+bb.y+"," );
            print.println( "\"maxLongitude\" : "+(bb.x+bb.dx)+"," );
            print.println( "\"maxLatitude\" : "+(bb.y+bb.dy) );
            print.println( "}" );
            print.flush();
        }

        /**
         * Temporarily installs a PDF engine sized by getPageFormat and puts the previous engine
         * back once the document is closed.
         */
        protected void createPDF( SCGIParameters parameters, SCGIResult result )
        throws Exception
        {
            RenderEngine old_engine = map_component.getRenderEngine();

            RenderEngineIText itext_engine = new RenderEngineIText();
            float[] format = getPageFormat( parameters );
            itext_engine.setPageFormat( format[0], format[1] );
            map_component.setRenderEngine( itext_engine );
            map_component.load();
            result.setType( "application/pdf" );
            // The output stream is set before open(), so the engine writes straight into the
            // response.
            itext_engine.setOutputStream( result.getOutputStream() );
            itext_engine.open();
            map_component.load();
            map_component.performMapUpdate();
            itext_engine.close();

            map_component.setRenderEngine( old_engine );
        }

        protected void createSVG( SCGIParameters parameters, SCGIResult result )
        throws Exception
        {
            // Reads "type" again only to choose between plain and gzip-compressed output.
            String type = parameters.getString( "type" ).toLowerCase();
            result.setType( "image/svg+xml" );

            RenderEngine old_engine = map_component.getRenderEngine();

            RenderEngineBatik batik_engine = new RenderEngineBatik();
            float[] format = getPageFormat( parameters );
            // For "svgz", the engine writes through a GZIPOutputStream, while the content type
            // stays image/svg+xml.
            if( type.equals( "svgz" ) )
                batik_engine.setOutputStream( new GZIPOutputStream( result.getOutputStream() ) );
            else
                batik_engine.setOutputStream( result.getOutputStream() );
            batik_engine.open();
            batik_engine.setPageFormat( format[0], format[1] );
            map_component.setRenderEngine( batik_engine );
            map_component.load();
            map_component.performMapUpdate();
            batik_engine.close();

            map_component.setRenderEngine( old_engine );
        }

        /**
         * Renders into an in-memory image whose size is validated to 1..8192 (default 512), then
         * encodes it with ImageIO under the requested type name.
         */
        public void createRaster( SCGIParameters parameters, SCGIResult result )
        throws Exception
        {
            String type = parameters.getString( "type", "png" ).toLowerCase();

            int width = parameters.getInteger( "width", 512 );
            int height = parameters.getInteger( "height", 512 );

            if( (width < 1) || (width > 8192) )
                throw new SCGIParameterException( "raster image width must be between 1 and "+8192 );
            if( (height < 1) || (height > 8192) )
                throw new SCGIParameterException( "raster image height must be between 1 and "+8192 );

            boolean with_alpha = parameters.getBoolean( "alpha", false );
            // "alpha=true" selects an ARGB image; otherwise the image is RGB with no alpha
            // channel.
            int image_type = (with_alpha) ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
            BufferedImage raster_image = new BufferedImage( width, height, image_type );

            RenderEngineGraphics2D engine = new RenderEngineGraphics2D();
            // The engine draws into the image's Graphics2D with the same width and height as the
            // image.
            engine.setGraphics( raster_image.createGraphics(), width, height );

            map_component.setRenderEngine( engine );

            map_component.load();
            map_component.performMapUpdate();

            result.setType( "image/"+type );
            // ImageIO.write returns false when no writer matches the type name, which is reported
            // as a parameter error.
            if( !ImageIO.write( raster_image, type, result.getOutputStream() ) )
                throw new SCGIParameterException( "unsupported image type '"+type+"'" );
        }
    }
}
