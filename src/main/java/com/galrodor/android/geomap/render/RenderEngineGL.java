/*
 * Draws map geometry and a terrain surface with OpenGL ES 1.x fixed-function calls, storing every
 * vertex as 16.16 fixed-point integers (GL_FIXED). Stroked polylines become triangles with
 * triangle or round joins and caps, and polygons are cut into triangles by ear clipping with a
 * stack of split fragments. Raised polygons also get lit side walls. Each of these fills the
 * shared intArray and draws it through renderVertices or its own draw call. When the map
 * renderable has an elevation database, each vertex height is looked up through the inverse
 * transformation, and background rendering draws a textured, lit height-field mesh for each source
 * bounding box. setGL must run before any drawing, because it stores the context and sets up the
 * viewport, blending, depth, projection and the colour-ramp texture that the constructor built.
 */
package com.galrodor.android.geomap.render;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.BoundingRegion;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.DoublePointBuffer;
import com.galrodor.map.geomap.geo.PerspectiveMatrix;
import com.galrodor.map.geomap.geo.alg.PolylineSplitter;
import com.galrodor.map.geomap.layout.street.StreetMapRenderable;
import com.galrodor.map.geomap.layout.street.terrain.GradientColorFunction;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.RenderEngineExt3D;
import com.galrodor.map.geomap.render.RenderEngineExtLoad;
import com.galrodor.map.geomap.render.RenderEngineExtMapRenderable;
import com.galrodor.map.geomap.render.RenderImage;
import com.galrodor.map.geomap.terrain.ElevationDatabase;
import com.galrodor.map.geomap.terrain.ElevationDatabaseEvent;
import com.galrodor.map.geomap.terrain.ElevationDatabaseListener;
import com.galrodor.map.geomap.util.buffer.DoubleBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.Stack;

import javax.microedition.khronos.opengles.GL10;

/**
 * Also listens to the elevation database, so that a finished load asks the map renderable for a
 * new frame.
 */
public class RenderEngineGL extends RenderEngine implements RenderEngineExt3D, 
															 RenderEngineExtMapRenderable, 
															 RenderEngineExtLoad, 
															 ElevationDatabaseListener
{
	/**
	 * Factor applied to the transformation's pixels-per-unit to get the precision passed to the
	 * elevation database in load, requestLoad and renderElevation; for example ppu 20 gives a
	 * precision of 2.
	 */
	protected static final double ELEVATION_PREC_FAC = 0.1;
	/**
	 * Base value that updateJoinParams scales by the squared stroke width; it is also the starting
	 * value of both thresholds.
	 */
	protected static final double JOIN_THRESH = 0.1;

	// render
	GL10 gl = null;

	float colorBuffer[] = new float[4];
	
	/**
	 * Scratch vertex array shared by every drawing method, three ints (x, y, z in 16.16 fixed
	 * point) per vertex; it grows on demand and is reused, so its contents only last until the
	 * next draw.
	 */
	int intArray[] = new int[16];
	/**
	 * Direct, native-order copy of intArray that is handed to the GL pointer calls; it is
	 * reallocated only when it is too small.
	 */
	IntBuffer intBuffer = null;
	
	/**
	 * Scratch index array for the elevation mesh, copied into shortBuffer before glDrawElements.
	 */
	short shortArray[] = new short[16];
	ShortBuffer shortBuffer = null;
	
	/**
	 * Both flags are recomputed by updateJoinParams from the combined width; renderPoints clears
	 * polylineCaps for the duration of a dashed stroke.
	 */
	boolean polylineCaps = true,    // round end caps on filled polylines
			polylineJoins = true;   // join filled polylines?
	
	// minor edge border rendering
	double rot11 = 0, rot12 = 0,    // rounds rotation parameters
		   rot21 = 0, rot22 = 0,
		   joinThresh = JOIN_THRESH,    // threshold for polyline joins
		   roundJoinThresh = JOIN_THRESH; // threshold for round joins
	
	// render space
	DoubleGeometry geometry = new DoubleGeometry(); // transformed points
	
	/**
	 * Both entries are set to the segment length in setPolylineSegmentLength, so dashes and gaps
	 * have equal lengths.
	 */
	double dashDist[] = new double[2];				// dash lengths
	boolean dashEnabled[] = { true, false };		// dash elements on/off
	
	/**
	 * Height offset in 16.16 fixed point, set by setZLevel and added to every polyline and polygon
	 * vertex; when it is above zero, polygons also get walls of this height.
	 */
	int zLevel = 0;
	
	// elevation data
	StreetMapRenderable mapRenderable = null;
	/**
	 * Set only through setMapRenderable, which also registers this engine as its listener; when it
	 * is null, vertices lie at zLevel and no background is drawn.
	 */
	ElevationDatabase elevation = null;
	
	/**
	 * Negated terrain height under the bottom-centre of the render bounds, computed by
	 * renderElevation each frame, so that terrain at that point ends up at height zero.
	 */
	double zOffset = 0;
	
	DrawPointTransformation transform = null;
	/**
	 * Scratch point reused by getHeight to avoid an allocation per vertex; because it is shared,
	 * getHeight is not reentrant.
	 */
	DoublePoint p = new DoublePoint();
	
	// elevation texture
	protected int textures[] = new int[1];
	/**
	 * Width in texels of the one-row ramp texture; createTexture samples the colour function
	 * across elevTexMinHeight..elevTexMaxHeight, and the mesh maps heights into the same range.
	 */
	protected int elevTexSize = 256;
	protected float elevTexMinHeight = 0;
	protected float elevTexMaxHeight = 5000;

	/**
	 * RGB bytes of the ramp, filled in the constructor and uploaded to GL in setGL.
	 */
	ByteBuffer textureBuffer = null;
	
	// statistics
	int triCount = 0;
	
	/**
	 * Default Constructor.
	 */
	public RenderEngineGL()
	{
		// Sets caps, joins and thresholds from the base class's initial widths.
		updateJoinParams();
		
		// Only computes the texture bytes, since no GL context exists yet; the upload happens in
		// setGL.
		createTexture();
	}
   
   /**
    * Sets the OpenGL ES engine.
    * @param gl
    */
   public void setGL( GL10 gl, int width, int height )
   {
     this.gl = gl;
     
     // Render bounds match the viewport, and updateProjection below sizes the frustum from them.
     setRenderBounds( 0.0, 0.0, width, height );
     
     // view port
     gl.glViewport( 0, 0, width, height );
     
     // draw mode
     gl.glEnable( GL10.GL_BLEND );
     gl.glDisable( GL10.GL_DITHER );
     // Standard alpha blending, so the colour alpha set in setColor controls transparency.
     gl.glBlendFunc( GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA );
     
     // depth buffer
     gl.glEnable( GL10.GL_DEPTH_TEST );
     // LEQUAL lets a fragment pass at exactly the stored depth, so geometry drawn again at the
     // same height is not rejected.
     gl.glDepthFunc( GL10.GL_LEQUAL );
     
     // set up view
     updateProjection();
     
     // initialize texture
     gl.glGenTextures( 1, textures, 0 );
     // The texture must be bound before its parameters and image are set, because those calls act
     // on the bound texture.
     gl.glBindTexture( GL10.GL_TEXTURE_2D, textures[0] );

     gl.glTexParameterx( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR );
     gl.glTexParameterx( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR );
     // With edge clamping, an s outside 0..1 (a height outside the texture range) takes the
     // colour of the nearest end of the ramp.
     gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE );
     // The texture is a single row, so t only selects that row.
     gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT );

     // Uploads the ramp from createTexture as a 256-by-1 RGB image; 256 is a power of two, as
     // OpenGL ES 1.x textures require.
     gl.glTexImage2D( GL10.GL_TEXTURE_2D, 0, GL10.GL_RGB, elevTexSize, 1, 0, GL10.GL_RGB, GL10.GL_UNSIGNED_BYTE, textureBuffer );

     // The vertex array stays enabled for every later draw, while normal and texture-coordinate
     // arrays are switched on only around the draws that use them.
     gl.glEnableClientState( GL10.GL_VERTEX_ARRAY );
   }
   
   /*------------------------------------------------------------
    * Texture
    --------------------------------------------------------------*/  
	protected void createTexture()
	{
		GradientColorFunction colFunc = new GradientColorFunction();
		
		// Colour ramp specification parsed by GradientColorFunction; getColor below samples it by
		// height.
		colFunc.init( "0     : 150,230,120 " +
					  "400   : 170,250,150 " +
				      "1000  : 240,250,150 " +
					  "1500  : 230,160,100 " +
					  "2500  : 200,100,100 " + 
					  "4000  : 255,255,255 " + 
					  "10000 : 255,255,255 " );
		
		// Three bytes (R, G, B) per texel.
		byte texture[] = new byte[ elevTexSize * 3 ];
		RenderColor color = new RenderColor();
		
		int texIndex = 0;
		
		for ( int i = 0; i < elevTexSize; i++ )
		{
			// Heights are spread evenly, so texel 0 gets elevTexMinHeight and the last texel gets
			// elevTexMaxHeight; with 256 texels over 0..5000 each step is 5000/255, about 19.6.
			float h = elevTexMinHeight + i * ( elevTexMaxHeight - elevTexMinHeight ) / ( elevTexSize - 1 );
			
			colFunc.getColor( h, color );
			
			// A component of 1.0 gives 255, which the byte cast stores as -1; GL reads the byte as
			// unsigned, so it comes back as 255.
			texture[ texIndex++ ] = (byte) ( color.r * 255 );
			texture[ texIndex++ ] = (byte) ( color.g * 255 );
			texture[ texIndex++ ] = (byte) ( color.b * 255 );
		}
    	
		// glTexImage2D needs a direct buffer, and resetting the position to 0 makes GL read from
		// the first texel.
		textureBuffer = ByteBuffer.allocateDirect( texture.length );
		textureBuffer.put( texture );
		textureBuffer.position( 0 );
	}
	
   /*------------------------------------------------------------
    * Rendering
    --------------------------------------------------------------*/
   
   /**
    * Initializes the rendering of a new frame.
    * 
    */
   @Override
   public void initializeRendering()
   {
     // Reset per frame; renderVertices and renderPolygonWall add to it, and finalizeRendering
     // prints it.
     triCount = 0;
   }
   
   /**
	 * Renders the current background rendering.
	 * 
	 */
	@Override
	public void renderBackground()
	{
		// Terrain is drawn only while the current map renderable supplies an elevation database.
		if ( elevation != null )
		{
			renderElevation();
		}
	}
	
   /**
    * Finalizes the rendering of the current frame.
    * 
    */
   @Override
   public void finalizeRendering()
   {
     // Prints the triangle total for the frame to standard output.
     System.out.println( "********* rendered " + triCount + " triangles" );
   }
   
   /*------------------------------------------------------------
    * Elevation Update
    --------------------------------------------------------------*/
	/**
	 * Sets the current map renderable component.
	 * 
	 * @param mapRenderable		The map renderable component to set.
	 */
	@Override
	public void setMapRenderable( StreetMapRenderable mapRenderable )
	{
		// Also refreshes transform, which getHeight and the elevation methods read.
		this.mapRenderable = mapRenderable;
		
		// copy settings
		transform = mapRenderable != null ? mapRenderable.getTransformation() : null;
		
		ElevationDatabase elevation = mapRenderable != null ? mapRenderable.getElevation() : null;
		
		// The listener moves only when the database really changes, so calling this again with the
		// same renderable does not register twice.
		if ( this.elevation != elevation )
		{
			// remove old listener
			if ( this.elevation != null ) this.elevation.removeElevationDatabaseListener( this );
			
			this.elevation = elevation;
			
			// register new listener
			if ( this.elevation != null ) this.elevation.addElevationDatabaseListener( this );
		}		
	}
	
   /*------------------------------------------------------------
    * Data Loading
    --------------------------------------------------------------*/
	@Override
	public void load( DrawPointTransformation transform ) throws Exception
	{
		if ( elevation != null )
		{
			BoundingBox sourceBounds = new BoundingBox();
			
			// Fills sourceBounds from the transformation's source bounding region, which is the
			// area whose terrain is needed.
			transform.getSourceBoundingBoxes().getBoundingBox( sourceBounds );
			
			// The precision follows the current zoom, matching the value that renderElevation
			// passes to setPrecision.
			elevation.load( sourceBounds, transform.readonly_ppu * ELEVATION_PREC_FAC );
		}
	}
	
	/**
	 * Requests data load for the given transformation.
	 * 
	 * @param transform		The transformation currently being used.
	 */
	@Override
	public void requestLoad( DrawPointTransformation transform )
	{
		if ( elevation != null )
		{
			BoundingBox sourceBounds = new BoundingBox();
			
			transform.getSourceBoundingBoxes().getBoundingBox( sourceBounds );
			
			// Same bounds and precision as load, but passed to requestLoad instead of load.
			elevation.requestLoad( sourceBounds, transform.readonly_ppu * ELEVATION_PREC_FAC );
		}
	}
	
	/**
	 * Aborts the current load operation.
	 *
	 */
	@Override
	public void abortLoad()
	{
		if ( elevation != null )
		{
			// Aborting is left to the database; with no database there is nothing to stop.
			elevation.abortLoad();
		}
	}
	
	/*------------------------------------------------------------
    * Notification
    --------------------------------------------------------------*/
	@Override
	public void	handleElevationDatabaseEvent( ElevationDatabaseEvent event )
	{
		// Only the finished-loading event triggers a redraw; mapRenderable is non-null here
		// because the listener is registered only while setMapRenderable holds a renderable.
		if ( event.type == ElevationDatabaseEvent.TYPE_FINISHED_LOADING )
		{
			// rendering update
			mapRenderable.requestRendering();
		}
	}
	
   /*------------------------------------------------------------
    * Settings
    --------------------------------------------------------------*/
   
   @Override
   public void setBorderWidth( double width )
   {
     // Join parameters are recomputed only when the width actually changes.
     if ( width != border_width )
     {
       border_width = width;
       
       updateJoinParams();
     }
   }
 
   @Override
   public void setPolylineWidth( double width )
   {
     if ( width != polyline_width )
     {
       polyline_width = width;
       
       updateJoinParams();
     }
   }
   
   /**
    * Derives the join settings from the combined stroke width. For a width of 8: caps and joins
    * are on, the rotation step is -45° (rot11 ≈ 0.707, rot21 ≈ -0.707), joinThresh = 0.1 × 64 =
    * 6.4, and roundJoinThresh = rot21 × 64 ≈ -45.3.
    */
   public final void updateJoinParams()
   {
     double width = polyline_width + border_width;
     
     // Below a combined width of 3, caps and joins are switched off and the rotation values and
     // thresholds keep their earlier values.
     if ( width < 3 )
     {
       // line too small for performing joins
       polylineCaps = false;
       polylineJoins = false;
     }
     else
     {
       polylineCaps = true;
       polylineJoins = true;
       
       // setup quantized rotation vectors for round joins
       if ( width < 6 )
       {
         // at most four segments per round join
         rot11 = Math.cos( -Math.PI / 2.0 );
         rot21 = Math.sin( -Math.PI / 2.0 );
       }
       else if ( width < 10 )
       {
         // at most eight segments per round join
         rot11 = Math.cos( -Math.PI / 4.0 );
         rot21 = Math.sin( -Math.PI / 4.0 );
       }
       else
       {
         // at most sixteen segments per round join
         rot11 = Math.cos( -Math.PI / 8.0 );
         rot21 = Math.sin( -Math.PI / 8.0 );
       }
       
       // The four values form the 2×2 matrix [[cos, -sin], [sin, cos]] that renderRoundJoin
       // applies once per fan step; at a -90° step, a half-circle cap takes two steps.
       rot12 = -rot21;
       rot22 = rot11;
       
       // Thresholds scale with width squared because renderStrokedPolyline compares them with
       // products of two normals, each of length width/2.
       joinThresh = JOIN_THRESH * width * width;
       roundJoinThresh = rot21 * width * width;
     }
   }
   
   /*------------------------------------------------------------
    * Quality
    --------------------------------------------------------------*/
   @Override
   public void setRenderQuality( int quality )
   {
     // Calls GL directly, so setGL must already have run.
     if ( quality == RENDER_QUALITY_HIGH )
     {
       // highest quality
       gl.glHint( GL10.GL_POLYGON_SMOOTH_HINT, GL10.GL_NICEST );
       gl.glEnable( GL10.GL_MULTISAMPLE );
     }
     else
     {
       // lowest quality
       gl.glHint( GL10.GL_POLYGON_SMOOTH_HINT, GL10.GL_FASTEST );
       gl.glDisable( GL10.GL_MULTISAMPLE );
     }
   }
   
   /*------------------------------------------------------------
    * Polyline Settings
    --------------------------------------------------------------*/
   @Override
   public void setPolylineSegmentLength( double length )
   {
     // Keeps the base class's segment length and also uses it for both dash and gap lengths.
     super.setPolylineSegmentLength( length );
     
     dashDist[0] = length;
     dashDist[1] = length;
   }
   
   /*------------------------------------------------------------
    * Projection
    --------------------------------------------------------------*/  
	protected void updateProjection()
	{
		// set up projection
		gl.glMatrixMode( GL10.GL_PROJECTION );
		gl.glLoadIdentity();
		
		// Frustum sizing, for example for an 800×480 viewport: ext 800, vDist 1600, near plane
		// 160, far plane 160000, and a near-plane window of ±80 by ±48, which keeps the viewport's
		// proportions.
		float dx = (float) render_bounds.dx;
		float dy = (float) render_bounds.dy;
		float ext = Math.max( dx, dy );
		float vDistScale = 2;
		float vDist = vDistScale * ext;
		
		gl.glFrustumf( -dx * 0.1f, 0.1f * dx, -dy * 0.1f, 0.1f * dy, vDist * 0.1f, vDist * 100.0f );

		// set up model view
		gl.glMatrixMode( GL10.GL_MODELVIEW );
		gl.glLoadIdentity();
		
		float scale = 10;
		// Applied to a vertex in reverse order: y is flipped and shifted so (x, y) becomes (x -
		// dx/2, dy - y), putting the bottom-centre of the bounds at the origin; then the plane is
		// tilted 60° about x, scaled by 10, and moved down by dy and back by vDist.
		gl.glTranslatef( 0, -vDistScale * dy / 2, -vDist );
		gl.glScalef( scale, scale, scale );
		gl.glRotatef( -60, 1, 0, 0 );
		gl.glTranslatef( -dx / 2, dy, 0 );
		gl.glScalef( 1, -1, 1 );

		// fog
		gl.glFogx( GL10.GL_FOG_MODE, GL10.GL_LINEAR );
		// Density has no effect in linear fog mode. Fog runs from 0.4 to 0.8 of the scaled extent
		// beyond vDist; for an 800-wide view that is depth 4800 to 8000.
		gl.glFogf( GL10.GL_FOG_DENSITY, 1.0f );
		gl.glFogf( GL10.GL_FOG_START, vDist + scale * ext * 0.4f );
		gl.glFogf( GL10.GL_FOG_END, vDist + scale * ext * 0.8f );
		gl.glEnable( GL10.GL_FOG );
		
		// lighting
		gl.glLightModelfv( GL10.GL_LIGHT_MODEL_AMBIENT, new float[] { 0, 0, 0, 1.0f }, 0 );		
		// The global ambient is black, so all ambient light comes from LIGHT0. The light's w of 0
		// makes it directional, shining along (1, 1, 1).
		gl.glLightfv( GL10.GL_LIGHT0, GL10.GL_AMBIENT, 	new float[] { 0.5f, 0.5f, 0.5f, 1.0f }, 0 );
		gl.glLightfv( GL10.GL_LIGHT0, GL10.GL_DIFFUSE, 	new float[] { 0.1f, 0.1f, 0.1f, 1.0f }, 0 );
		gl.glLightfv( GL10.GL_LIGHT0, GL10.GL_POSITION, new float[] { 1, 1, 1, 0 }, 0 );		
		
		gl.glEnable( GL10.GL_LIGHT0 );
   }
   
   @Override
   public void setMatrix( PerspectiveMatrix matrix )
   {
     // The view is rebuilt after the base class stores the matrix; note that updateProjection
     // builds its view from the render bounds.
     super.setMatrix( matrix );
     updateProjection();
   }
   
   /*------------------------------------------------------------
    * Colors
    --------------------------------------------------------------*/
   @Override
   public void setColor( RenderColor color )
   {
     super.setColor( color );
     // Also sets the GL current colour, which every untextured triangle uses, because no colour
     // array is ever enabled.
     gl.glColor4f( color.r, color.g, color.b, color.a );
   }
   
   @Override
   public void clear()
   {
		// Clears to the current colour and gives the fog the same colour, so distant geometry
		// fades into the background.
		gl.glClearColor( color.r, color.g, color.b, color.a );
		
		float fogCol[] = new float[] { color.r, color.g, color.b, color.a };
		gl.glFogfv( GL10.GL_FOG_COLOR, fogCol, 0 );
		
		// glClear honours the write masks, and renderVertices changes both of them, so both are
		// reopened before clearing.
		gl.glDepthMask( true );		
		gl.glColorMask( true, true, true, true );
      gl.glClear(  GL10.GL_COLOR_BUFFER_BIT | 
      			   GL10.GL_DEPTH_BUFFER_BIT );
   }
 
   /*------------------------------------------------------------
    * Polylines
    --------------------------------------------------------------*/ 

   protected final int[] ensureIntArraySize( int array[], int size )
	{
		// Grows to exactly the requested size and copies the old contents, so vertices already
		// written before bufIndex survive growth in the middle of a build.
		if ( array == null || array.length < size )
		{
			// keep the vertices written so far
			int newArray[] = new int[ size ];
			
			if ( array != null ) System.arraycopy( array, 0, newArray, 0, array.length );
			
			return newArray;
		}
		else return array;
	}
	
	protected final IntBuffer ensureIntBufferSize( IntBuffer buffer, int size )
	{
		// Old contents are not copied; every caller clears and refills the buffer after this call.
		// Native byte order is needed because GL reads the raw memory.
		if ( buffer == null || buffer.capacity() < size )
		{
			// Four bytes per int.
			ByteBuffer byteBuffer = ByteBuffer.allocateDirect( size * 4 );
			byteBuffer.order( ByteOrder.nativeOrder() );
			
			return byteBuffer.asIntBuffer();
		}
		else return buffer;
	}
	
	protected final short[] ensureShortArraySize( short array[], int size )
	{
		// Old contents are not copied; the elevation index loop fills the array from 0 after this
		// call.
		if ( array == null || array.length < size )
		{
			return new short[ size ];
		}
		else return array;
	}
	
	protected final ShortBuffer ensureShortBufferSize( ShortBuffer buffer, int size )
	{
		if ( buffer == null || buffer.capacity() < size )
		{
			// Two bytes per short, in native order for GL.
			ByteBuffer byteBuffer = ByteBuffer.allocateDirect( size * 2 );
			byteBuffer.order( ByteOrder.nativeOrder() );
			
			return byteBuffer.asShortBuffer();
		}
		else return buffer;
	}
	
	/**
	 * Appends a triangle fan around (px, py) that turns from offset n1 toward n2 by the rotation
	 * step from updateJoinParams, then closes with a triangle ending exactly at n2. It returns the
	 * new bufIndex, with nine ints per triangle, all at height h. Example at a -90° step, from n1
	 * = (0,-2) to n2 = (0,2): the fan emits (0,-2)→(-2,0) and (-2,0)→(0,2); the next step gives
	 * (2,0), which passes n2 and stops the loop; the closing triangle then has zero area.
	 */
	protected final int renderRoundJoin( double px, double py, 
	                                      double n1x, double n1y, 
	                                      double n2x, double n2y, int bufIndex, int h )
	{
	  // interpolate from n1 to n2
	  double last_nx = n1x;
	  double last_ny = n1y;
	  
	  double cur_nx = 0;
	  double cur_ny = 0;
	  
	  do
	  {
	    cur_nx = rot11 * last_nx + rot12 * last_ny;
   	  cur_ny = rot21 * last_nx + rot22 * last_ny;
   	  
	    // Room is made before the break test, so the nine ints written after the loop also fit.
	    if ( intArray.length < bufIndex + 9 ) intArray = ensureIntArraySize( intArray, bufIndex + 9 );
   	  
   	  // A negative cross product of n2 and the rotated normal means this step has turned past n2;
   	  // the small margin lets a step that lands on n2 still be drawn.
   	  if ( n2x * cur_ny - n2y * cur_nx < -0.0001 ) break;
   	  
      // Multiplying by 65536 converts to 16.16 fixed point for GL_FIXED.
      intArray[ bufIndex++ ] = (int) ( px * 65536 );
      intArray[ bufIndex++ ] = (int) ( py * 65536 );
      intArray[ bufIndex++ ] = h;
      
      intArray[ bufIndex++ ] = (int) ( ( px + last_nx ) * 65536 );
      intArray[ bufIndex++ ] = (int) ( ( py + last_ny ) * 65536 );
      intArray[ bufIndex++ ] = h;
      
      intArray[ bufIndex++ ] = (int) ( ( px + cur_nx ) * 65536 );
      intArray[ bufIndex++ ] = (int) ( ( py + cur_ny ) * 65536 );
      intArray[ bufIndex++ ] = h;
      
      // next
      last_nx = cur_nx;
      last_ny = cur_ny;
	  }
	  while ( true );
	  
	  // terminate with second normal
	  intArray[ bufIndex++ ] = (int) ( px * 65536 );
     intArray[ bufIndex++ ] = (int) ( py * 65536 );
     intArray[ bufIndex++ ] = h;
     
     intArray[ bufIndex++ ] = (int) ( ( px + last_nx ) * 65536 );
     intArray[ bufIndex++ ] = (int) ( ( py + last_ny ) * 65536 );
     intArray[ bufIndex++ ] = h;
     
     intArray[ bufIndex++ ] = (int) ( ( px + n2x ) * 65536 );
     intArray[ bufIndex++ ] = (int) ( ( py + n2y ) * 65536 );
     intArray[ bufIndex++ ] = h;
     
     return bufIndex;
	}
	
	/**
	 * Maps a screen-space point back to source coordinates, looks up the terrain height there,
	 * adds zOffset, scales by ppu into screen units, adds a constant 5 and converts to 16.16. It
	 * needs elevation and transform to be non-null.
	 */
	private final int getHeight( double x, double y )
	{
		p.x = x;
		p.y = y;
		transform.inverseTransform( p );
		
		return (int) ( ( ( elevation.getHeight( p.x, p.y ) + zOffset ) * transform.readonly_ppu + 5.0 ) * 65536.0 ); 
	}
	
	protected final int renderStrokedPolyline( DoubleGeometry points, int start, int end, 
											   boolean closed, int bufIndex )
	{
		// Half the combined width; the offset normals have this length, for example widths 6 and 2
		// give 4.
		double	extent = ( polyline_width + border_width ) / 2.0;
		
		int fin = end;
	
		// Fewer than two points form no segment, and bufIndex is returned unchanged.
		if ( Math.abs( fin - start ) < 2 ) return bufIndex;
	
		double 	sx[] = points.x,
				sy[] = points.y;

		
			// (x1, y1) is the start of the current segment and (x2, y2) its end.
			double	x1 = sx[ start ], x2 = 0,
					y1 = sy[ start ], y2 = 0;
		
		int h1 = zLevel;
		int h2 = zLevel;
		
		// With no elevation, both heights stay at zLevel for the whole line.
		if ( elevation != null ) h1 = getHeight( x1, y1 ) + zLevel;

		
			// last normal
			double	cur_norm_x = Double.MAX_VALUE, 
					cur_norm_y = 0;
			
			// iterate segments
			for ( int i = start + 1; i != fin; i++ )
	    	{
	    		// read point
	    		x2 = sx[ i ];
	    		// Points are read from start up to end - 1; the loop test end is exclusive.
	    		y2 = sy[ i ];
	    		
	      	if ( elevation != null )
	      	{
	      		// read elevation
	      		h2 = getHeight( x2, y2 ) + zLevel;
	      	}
	      	
	        // Segment direction turned by 90°. For the segment (0,0)→(10,0) this gives (0,10) with
	        // length 10, so an extent of 4 makes cur_norm (0,4).
	        double	nx = -y2 + y1,
	        		ny = x2 - x1;
	        double	len = Math.sqrt( nx * nx + ny * ny );
	        
	        // Zero-length segments leave the previous normal and start point in place.
	        if ( len == 0 ) continue;
	        
	        // found new normal
	        double prev_norm_x = cur_norm_x,
	               prev_norm_y = cur_norm_y;
	        
	        cur_norm_x = nx / len * extent;
	        cur_norm_y = ny / len * extent;
	        
	        // create joins between previous and new normal
	        boolean useLastNormal = false;
	        
	        // Double.MAX_VALUE marks that no normal exists yet, so only the first segment gets a
	        // start cap.
	        if ( prev_norm_x == Double.MAX_VALUE )
	        {
	          // The start cap sweeps from -n to n around the first point.
	          if ( join_rule == JOIN_ROUND &&
	               polylineCaps )
	          {
	            // create initial round cap
	            bufIndex = renderRoundJoin( x1, y1, -cur_norm_x, -cur_norm_y, cur_norm_x, cur_norm_y,
	            							bufIndex, h1 );
	          }
	        }
	        else if ( polylineCaps )
	        {
	        
	         // With offset normals of length e, d = e²·sin θ and p = e²·cos θ, where θ is the turn
	         // angle; the local p hides the field p within this block. Since joinThresh =
	         // 0.1·width² = 0.4·e², a join is added once sin θ exceeds 0.4 (about 23.6°) or the
	         // turn is 90° or more.
	         double d = prev_norm_x * cur_norm_y - prev_norm_y * cur_norm_x,
	                p = prev_norm_x * cur_norm_x + prev_norm_y * cur_norm_y;
	          
	          // A positive d fills the gap on the minus-normal side; the branch below handles
	          // negative d on the plus-normal side.
	          if ( ( d > joinThresh ) || ( d >= 0 && p <= 0 ) )
	          {
	            // upward thick and not almost linear
	            if ( join_rule == JOIN_ROUND &&
	                 ( d >= roundJoinThresh || p <= 0 ) )
	            {
	              // use a round join on the inside
	              bufIndex = renderRoundJoin( x1, y1,
	                                           -cur_norm_x, -cur_norm_y,
	                                           -prev_norm_x, -prev_norm_y,
	                                           bufIndex, h1 );
	            }
	            else
	            {
	              // use a triangle as a simple join
	            	if ( intArray.length < bufIndex + 9 ) intArray = ensureIntArraySize( intArray, bufIndex + 9 );
	            	
	              // The triangle spans the corner point and its two offset positions on the plus
	              // side, covering the wedge between the previous and current segment edges.
	              intArray[ bufIndex++ ] = (int) ( x1 * 65536.0 );
	              intArray[ bufIndex++ ] = (int) ( y1 * 65536.0 );
	              intArray[ bufIndex++ ] = h1;
	              
	              intArray[ bufIndex++ ] = (int) ( ( x1 + cur_norm_x ) * 65536.0 );
	              intArray[ bufIndex++ ] = (int) ( ( y1 + cur_norm_y ) * 65536.0 );
	              intArray[ bufIndex++ ] = h1;
	              
	              intArray[ bufIndex++ ] = (int) ( ( x1 + prev_norm_x ) * 65536.0 );
	              intArray[ bufIndex++ ] = (int) ( ( y1 + prev_norm_y ) * 65536.0 );
	              intArray[ bufIndex++ ] = h1;
	            }
	          }
	          else if ( ( d < -joinThresh ) || ( d <= 0 && p <= 0 ) )
	          {
	            // downward thick and not almost linear
	            if ( join_rule == JOIN_ROUND &&
	                 ( d <= -roundJoinThresh || p <= 0 ) )
	            {
	              // use a round join on the inside
	              bufIndex = renderRoundJoin( x1, y1,
	                                           prev_norm_x, prev_norm_y,
	                                           cur_norm_x, cur_norm_y,
	                                           bufIndex, h1 );
	            }
	            else
	            {
	              // use a triangle as a simple join
	            	if ( intArray.length < bufIndex + 9 ) intArray = ensureIntArraySize( intArray, bufIndex + 9 );
	            	
	              // The mirror of the triangle above, on the minus side, for turns with negative
	              // d.
	              intArray[ bufIndex++ ] = (int) ( x1 * 65536 );
	              intArray[ bufIndex++ ] = (int) ( y1 * 65536 );
	              intArray[ bufIndex++ ] = h1;
	              
	              intArray[ bufIndex++ ] = (int) ( ( x1 - cur_norm_x ) * 65536 );
	              intArray[ bufIndex++ ] = (int) ( ( y1 - cur_norm_y ) * 65536 );
	              intArray[ bufIndex++ ] = h1;
	              
	              intArray[ bufIndex++ ] = (int) ( ( x1 - prev_norm_x ) * 65536 );
	              intArray[ bufIndex++ ] = (int) ( ( y1 - prev_norm_y ) * 65536 );
	              intArray[ bufIndex++ ] = h1;
	            }                
	          }
	          else
	          {
	            // straight forward line, use last normal
	            useLastNormal = true;
	          }
	        }
	        
	        // create actual line segment
	        if ( intArray.length < bufIndex + 18 ) intArray = ensureIntArraySize( intArray, bufIndex + 18 );
	        
	        // For nearly straight turns the quad starts from the previous normal at x1, so it
	        // meets the previous segment's end edge without a seam.
	        double np1x = ( useLastNormal ? prev_norm_x : cur_norm_x );
	        double np1y = ( useLastNormal ? prev_norm_y : cur_norm_y );
	        
			// lower normal line
	        intArray[ bufIndex++ ] = (int) ( ( x1 + np1x ) * 65536 );
	        // First triangle: x1 + start normal, x2 + current normal, x2 - current normal.
	        intArray[ bufIndex++ ] = (int) ( ( y1 + np1y ) * 65536 );
	        intArray[ bufIndex++ ] = h1;
	        
			intArray[ bufIndex++ ] = (int) ( ( x2 + cur_norm_x ) * 65536 );
			intArray[ bufIndex++ ] = (int) ( ( y2 + cur_norm_y ) * 65536 );
			intArray[ bufIndex++ ] = h2;						
	        
			// upper normal line
			intArray[ bufIndex++ ] = (int) ( ( x2 - cur_norm_x ) * 65536 );
			intArray[ bufIndex++ ] = (int) ( ( y2 - cur_norm_y ) * 65536 );
			intArray[ bufIndex++ ] = h2;	 
			
	        // Second triangle: x2 - current normal, x1 - start normal, x1 + start normal; the two
	        // triangles share the diagonal through those end points.
	        intArray[ bufIndex++ ] = (int) ( ( x2 - cur_norm_x ) * 65536 );
	        intArray[ bufIndex++ ] = (int) ( ( y2 - cur_norm_y ) * 65536 );
	        intArray[ bufIndex++ ] = h2;
	        
	        intArray[ bufIndex++ ] = (int) ( ( x1 - np1x ) * 65536 );
     	    intArray[ bufIndex++ ] = (int) ( ( y1 - np1y ) * 65536 );
	        intArray[ bufIndex++ ] = h1;
	        
	        intArray[ bufIndex++ ] = (int) ( ( x1 + np1x ) * 65536 );
	        intArray[ bufIndex++ ] = (int) ( ( y1 + np1y ) * 65536 );
	        intArray[ bufIndex++ ] = h1;
	        
	        // next segment
	        x1 = x2;
	        // The end of this segment becomes the start of the next, along with its height.
	        y1 = y2;
	        
	        h1 = h2;
	    }
		
		// The end cap sweeps from n to -n around the last point read, mirroring the start cap.
		if ( ( join_rule == JOIN_ROUND ) && polylineCaps ) 
		{
			// create round cap
        	bufIndex = renderRoundJoin( x2, y2, cur_norm_x, cur_norm_y,
        								-cur_norm_x, -cur_norm_y, bufIndex, h2 );
		}
				
	    return bufIndex;
	}
	
	/**
	 * Uploads size ints, that is size/3 vertices, and draws them twice. The colour pass runs with
	 * depth writes off, so overlapping join and segment triangles of the same stroke do not reject
	 * each other. Its polygon offset pulls fragments toward the viewer, so they beat coplanar
	 * terrain. The second pass then writes depth only.
	 */
	protected final void renderVertices( int size )
	{
		intBuffer = ensureIntBufferSize( intBuffer, size );
		intBuffer.clear();
		intBuffer.put( intArray, 0, size );
		intBuffer.position( 0 );

		gl.glVertexPointer( 3, GL10.GL_FIXED, 0, intBuffer );
		
		gl.glDepthMask( false );
		gl.glPolygonOffset( -1, -1 );
		gl.glEnable( GL10.GL_POLYGON_OFFSET_FILL );
		// size/3 vertices give size/9 triangles.
		gl.glDrawArrays( GL10.GL_TRIANGLES, 0, size / 3 );
		gl.glDisable( GL10.GL_POLYGON_OFFSET_FILL );		
		gl.glDepthMask( true );
		
		// second pass writes depth only
		gl.glColorMask( false, false, false, false );
		gl.glDrawArrays( GL10.GL_TRIANGLES, 0, size / 3 );
		gl.glColorMask( true, true, true, true );		
		
		// Nine ints per triangle.
		triCount += size / 9;
	}
   
   protected final void renderStrokedPolyline( DoubleGeometry points, int start, int end, boolean closed )
   {
     // Starts at buffer index 0, so anything left in intArray from earlier draws is overwritten.
     int bufIndex = renderStrokedPolyline( points, start, end, closed, 0 );
     
     renderVertices( bufIndex );
   }
   
   /**
    * start is -1 when renderGeometry has no run open, and nothing is drawn then.
    */
   protected void renderPoints( DoubleGeometry points, int start, int end, boolean fill )
   {
		// filter non rendered points
		if ( start < 0 ) return;
		
		if ( fill )
		{
			// fill mode
			renderPolygon( points, start, end );
		}
		else
		{
			// stroke mode
			
			if ( polyline_style == POLYLINE_DASHED )
			{
				// dashed
				boolean prevCaps = polylineCaps;
				// Caps are switched off so dash ends are flat, and restored after the dashes are
				// built.
				polylineCaps = false; // no caps at end of dash
				
				// Dashes are written into the shared geometry field from index 0.
				PolylineSplitter.dashPolyline( points, start, end, geometry, 0, false, dashDist, dashEnabled );
				
				// Each dash starts at a TYPE_LINE entry and ends at the next primitive. All dashes
				// go into one vertex run, which is drawn once after the loop.
				int dashStart = geometry.nextIndex( 0, DoubleGeometry.TYPE_LINE ),
					dashEnd;
			
				int bufIndex = 0;
				
				while ( dashStart < geometry.size )
				{
					dashEnd = geometry.nextPrimitive( dashStart + 1 );

					bufIndex = renderStrokedPolyline( geometry, dashStart, dashEnd, false, bufIndex );
					
					dashStart = geometry.nextIndex( dashEnd, DoubleGeometry.TYPE_LINE );
				}
				
				polylineCaps = prevCaps;
				
				// One upload and one pair of draws covers every dash of the polyline.
				renderVertices( bufIndex );
			}				
			else
			{
				// all other modes default to solid render mode
				renderStrokedPolyline( points, start, end, false );
			}
		}
   }
   
   /**
    * Walks the type markers. POINT, LINE, AREA and AREA_PART each end the open run, drawn with the
    * fill mode that run started with. A LINE or an area marker then opens a new run, while a POINT
    * leaves none open. Entries whose type matches no case extend the open run. Areas are filled
    * unless outline is set.
    */
   private void renderGeometry( DoubleGeometry geo, boolean outline )
	{
		// extract partitions
		byte types[] = geo.types;
		int startIndex = -1;
		int i = 0;
		int size = geo.size;
		
		boolean fill = false;
		
		while ( i < size )
		{
			switch ( types[i] )
			{
				case DoubleGeometry.TYPE_POINT:
					renderPoints( geo, startIndex, i, fill );
					startIndex = -1;
					break;
					
				case DoubleGeometry.TYPE_LINE:
					renderPoints( geo, startIndex, i, fill );
					fill = false;
					startIndex = i;
					break;
									
				case DoubleGeometry.TYPE_AREA:
					renderPoints( geo, startIndex, i, fill );
					fill = !outline;
					startIndex = i;
					break;
					
				case DoubleGeometry.TYPE_AREA_PART:
					renderPoints( geo, startIndex, i, fill );
					fill = !outline;
					startIndex = i;
					break;
			}
			
			i++;
		}
		
		// Flushes the run still open at the end of the geometry.
		renderPoints( geo, startIndex, i, fill );
	}
   
   @Override
   public void renderGeometry( DoubleGeometry geo )
   {
   	// Areas are filled.
   	renderGeometry( geo, false );
   }
   
   @Override
   public void renderGeometryOutline( DoubleGeometry geo )
   {
   	// Areas are stroked like lines instead of filled.
   	renderGeometry( geo, true );
   }

   /*------------------------------------------------------------
    * Text
    --------------------------------------------------------------*/   
   @Override
   public void renderString( String text, double x, double y )
   {
   
   }
   
   /**
    * The text methods here produce no output.
    */
   @Override
   public void renderStringBorder( String text, double x, double y )
   {
     
   }
   
   @Override
   public void renderRotatedString( String text, double x, double y, double angle )
   {
     
   }
   
   @Override
   public void renderRotatedStringBorder( String text, double x, double y, double angle )
   {
     
   }

   @Override
   public double getFontWidth( char c )
   {
     // No text is drawn, so every font metric returns zero.
     return 0;
   }
   
   @Override
   public double getFontWidth( String text )
   {
     return 0;
   }

   @Override
   public double getFontAscent()
   {
     return 0;
   }
   
   @Override
   public double getFontDescent()
   {
     return 0;
   }   
   
   /*------------------------------------------------------------
    * Images
    --------------------------------------------------------------*/   
   @Override
   public void renderImage( RenderImage image, double x, double y )
   {
     
   }
   
   /*------------------------------------------------------------
    * Shapes
    --------------------------------------------------------------*/
   @Override
   public void renderLine( double x1, double y1, double x2, double y2 )
   {
   	  
   }
   
	@Override
	public void renderRectangle( double x, double y, double width, double height )
	{
	
	}
	
	@Override
	public void renderFilledRectangle( double x, double y, double width, double height )
	{
	
	}

	@Override
	public void renderRoundRect( double x, double y, double width, double height, double arcWidth, double arcHeight )
	{
	
	}

	@Override
	public void renderFilledRoundRect( double x, double y, double width, double height, double arcWidth, double arcHeight )
	{
	}

	@Override
	public void renderEllipse( double x, double y, double width, double height )
	{
	
	}

	@Override
	public void renderFilledEllipse( double x, double y, double width, double height )
	{
	
	}
   
   /**
    * Converts the points to 16.16 coordinates and heights in freshly allocated arrays, because
    * triangulation replaces and splits them. It fills the polygon and, when zLevel is above zero,
    * adds side walls. At least three points are needed.
    */
   protected void renderPolygon( DoublePointBuffer points, int start, int end )
	{
   	// filter non rendered points
		if ( start < 0 ) return;
		if ( ( end - start ) < 3 ) return;
		
		// read points
		int pIntArray[][] = new int[3][ end - start ];
		
		// vertices
		int x[] = pIntArray[0];
		int y[] = pIntArray[1];
		int z[] = pIntArray[2];
		
		for ( int i = start; i < end; i++ )
		{
			x[i - start] = (int) ( points.x[i] * 65536.0 );
			y[i - start] = (int) ( points.y[i] * 65536.0 );

			if ( elevation != null )
			{
				// Each vertex follows the terrain plus zLevel; without elevation, all vertices sit
				// at zLevel.
				z[i - start] = getHeight( points.x[i], points.y[i] ) + zLevel;
			}
			else
			{
				z[i - start] = zLevel;
			}
		}
		
		// render polygon
		fillPolygon( x, y, z );
		
		// render walls
		if ( zLevel > 0 ) renderPolygonWall( x, y, z );
	}

   /*------------------------------------------------------------
    * Triangulation
    --------------------------------------------------------------*/   
   Stack<int[]> stack = new Stack<int[]>();
   
   /**
    * Triangulates one polygon and draws every triangle in a single renderVertices call. Deferred
    * fragments sit on the stack as groups of three arrays, pushed so that they pop in x, y, z
    * order.
    */
   public final void fillPolygon( int[] xPoints, int[] yPoints, int[] zPoints  )
   {
		// The stack is shared, so it is emptied in case an earlier polygon left fragments behind.
		stack.clear();

		int bufIndex = fillPolygonPart( xPoints, yPoints, zPoints, 0 );
		
		// process stack
		while ( !stack.isEmpty() )
		{
			// The pop order matches the push order in fillPolygonPart, with fragment 0's x array
			// popped first.
			int x[] = stack.pop();
			int y[] = stack.pop();
			int z[] = stack.pop();
			
			bufIndex = fillPolygonPart( x, y, z, bufIndex );
		}
		
		// render result
		renderVertices( bufIndex );
   }
   
   /**
    * Ear clipping from the leftmost vertex a with its neighbours b and c. If no other vertex lies
    * in triangle a-b-c, the triangle is emitted and a is removed. Otherwise the polygon is split
    * along a diagonal and both halves are deferred. Example, square (0,0),(10,0),(10,10),(0,10):
    * a=0, b=1, c=3; (10,10) lies outside, so triangle 0-1-3 is emitted; then (10,0),(10,10),(0,10)
    * gives one more triangle and the loop ends.
    */
   private final int fillPolygonPart( int[] xPoints, int[] yPoints, int[] zPoints, int bufIndex )
   {
		int a = 0, b = 0, c = 0;
		int[][] fragments = null;
		
		// extract ears
		while ( xPoints.length > 2 )
		{
			// find point with minimal x value
			a = indexOfLeast( xPoints );
      	// b is the next vertex and c the previous one, wrapping cyclically.
      	b = ( a + 1 ) % xPoints.length;
      	c = ( a > 0 ) ? a - 1 : xPoints.length - 1;
      	
      	// check if an internal point is within the triangle
      	int internalIndex = -1;		
      	boolean internalFound = false;
      	
      	// With exactly three vertices no other vertex exists, so the test is skipped.
      	if ( xPoints.length > 3 )
      	{
   			for ( int i = 0; i < xPoints.length; i++ )
   			{
   				// The ear's own corners are excluded.
   				if ( i == a || i == b || i == c ) continue;
   				
   				// check position, keep the internal point with least x
   				if ( withinBounds( xPoints[i], yPoints[i], xPoints[a], yPoints[a], 
                xPoints[b], yPoints[b], xPoints[c], yPoints[c] ) &&
                ( !internalFound || xPoints[i] < xPoints[internalIndex] ) )
   				{
   					internalIndex = i;
   					internalFound = true;
   				}
            }
   		}
   		
   		if ( internalFound )
   		{	      		
      		// split the polygon at the internal, least far extended internal
      		fragments = split( xPoints, yPoints, zPoints, a, internalIndex );
      		
      		// defer remainder
      		stack.push( fragments[5] );
      		stack.push( fragments[4] );
      		stack.push( fragments[3] );
      		stack.push( fragments[2] );
      		stack.push( fragments[1] );
      		stack.push( fragments[0] );
      		
      		// continue with the deferred fragments
      		break;
   		}
   		else
   		{
            // create render fragment
            if ( intArray.length < bufIndex + 9 ) intArray = ensureIntArraySize( intArray, bufIndex + 9 );
            
            // Emits triangle a-b-c; its vertices are already in 16.16 form.
            intArray[ bufIndex++ ] = xPoints[ a ];
            intArray[ bufIndex++ ] = yPoints[ a ];
            intArray[ bufIndex++ ] = zPoints[ a ];
            
            intArray[ bufIndex++ ] = xPoints[ b ];
            intArray[ bufIndex++ ] = yPoints[ b ];
            intArray[ bufIndex++ ] = zPoints[ b ];
            
            intArray[ bufIndex++ ] = xPoints[ c ];
            intArray[ bufIndex++ ] = yPoints[ c ];
            intArray[ bufIndex++ ] = zPoints[ c ];
      		
      		// clip away ear, and continue
      		fragments = trimEar( xPoints, yPoints, zPoints, a );
      		
      		// The trimmed polygon, with a removed, is processed on the next pass.
      		xPoints = fragments[0];
      		yPoints = fragments[1];
      		zPoints = fragments[2];
   		}
      }
      
      // Returns the index after the last triangle written, for the next fragment to continue from.
      return bufIndex;
   }

   /**
    * Reports whether (px, py) lies inside triangle a-b-c or on its border, for either winding.
    * Longs are used because 16.16 products overflow int: a difference of 100 units is 6,553,600,
    * and its square is far above 2³¹.
    */
   static boolean withinBounds( int px, int py, int ax, int ay, int bx, int by, int cx, int cy )
   {   
      // fast check: is point outside the bounding box of the triangle?
      if ( px < ax && px < bx && px < cx ) return false;
      // Outside the triangle's bounding box in any direction means outside the triangle.
      if ( px > ax && px > bx && px > cx ) return false;
      if ( py < ay && py < by && py < cy ) return false;
      if ( py > ay && py > by && py > cy ) return false;

      // to make a point within a triangle, each directed edge must be:
      //  (1) consistent rotation direction, i.e. same sign in computed z value
      //  (2) the point must be to one side of the edge, i.e. z >= 0 or z <= 0
      long z1 = ( (long) px - ax ) * (by - ay) - ( (long) py - ay ) * (bx - ax);
      // Each value is the cross product of an edge with the vector to the point; all three have
      // the same sign only when the point is on the inner side of every edge.
      long z2 = ( (long) px - bx ) * (cy - by) - (cx - bx) * ( (long) py - by );
      long z3 = ( (long) px - cx ) * (ay - cy) - ( (long) py - cy ) * (ax - cx);
         
      // Zero counts on both sides, so points on an edge or corner are treated as inside.
      return ( ( z1 >= 0 && z2 >= 0 && z3 >= 0 ) ||
               ( z1 <= 0 && z2 <= 0 && z3 <= 0 ) );
   }
   
   /**
    * Cuts the polygon along the diagonal aIndex–bIndex. The first fragment walks forward from a to
    * b, and the second walks from b forward back to a; both include both ends. Example with six
    * vertices, a=1, b=4: the first fragment is 1,2,3,4 and the second is 4,5,0,1.
    */
   static int[][] split( int[] xPoints, int[] yPoints, int[] zPoints, int aIndex, int bIndex )
   {
      int 	fc, fragLen,
      		sc, secLen;

      fragLen = 	( bIndex < aIndex ) ? 
                  	( xPoints.length - aIndex + bIndex + 1 ) :
                  	( bIndex - aIndex + 1 );
      // The second fragment takes the vertices the first leaves out, plus the two shared diagonal
      // ends.
      secLen = 	xPoints.length - fragLen + 2;
                  
      // compose first fragment
      int fx[] = new int[ fragLen ];
      int fy[] = new int[ fragLen ];
      int fz[] = new int[ fragLen ];
      
      for ( fc = 0; fc < fragLen; fc++ )
      {
         int i = ( aIndex + fc ) % xPoints.length;
         
         fx[ fc ] = xPoints[ i ];
         fy[ fc ] = yPoints[ i ];
         fz[ fc ] = zPoints[ i ];
      }

      // compose second fragment
      int sx[] = new int[ secLen ];
      int sy[] = new int[ secLen ];
      int sz[] = new int[ secLen ];
      
      for ( sc = 0; sc < secLen; sc++ )
      {
         int i = ( bIndex + sc ) % xPoints.length;
         
         sx[ sc ] = xPoints[ i ];
         sy[ sc ] = yPoints[ i ];
         sz[ sc ] = zPoints[ i ];
      }
      
      // compose result
	  int pPoints[][] = new int[6][];
	  
	  pPoints[0] = fx;
	  pPoints[1] = fy;
	  pPoints[2] = fz;
	  
	  pPoints[3] = sx;
	  pPoints[4] = sy;
	  pPoints[5] = sz;
	  
      return pPoints;
   }

   /**
    * Returns the polygon with earIndex removed and the order of the other vertices kept, as x, y,
    * z arrays.
    */
   static int[][] trimEar( int[] xPoints, int[] yPoints, int[] zPoints, int earIndex )
   {
      // create new point arrays with one less element
      int newXPoints[] = new int[ xPoints.length - 1 ];
      int newYPoints[] = new int[ xPoints.length - 1 ];
      int newZPoints[] = new int[ xPoints.length - 1 ];
      
      // fill
      int p = 0;
      
      for ( int i = 0; i < xPoints.length; i++ )
      {
         if ( i == earIndex ) continue;
         
         newXPoints[ p ] = xPoints[ i ];
         newYPoints[ p ] = yPoints[ i ];
         newZPoints[ p ] = zPoints[ i ];
         
         p++;
      }
      
      // return result
      int pPoints[][] = new int[3][];
      
      pPoints[0] = newXPoints;
      pPoints[1] = newYPoints;
      pPoints[2] = newZPoints;
      
      return pPoints;
   }

   /**
    * Returns the first index holding the smallest value, so ties keep the earlier index; the array
    * must not be empty.
    */
   static int indexOfLeast( int[] elements )
	{
	   int index = 0; 
	   int least = elements[ 0 ];
	   
	   for ( int i = 1; i < elements.length; i++ )
	   {
	      if ( elements[ i ] >= least ) continue;
	      
	      index = i;
	      least = elements[ i ];
	   }
	
	   return index;
	}

   @Override
   public void setRenderTargetFront( double x, double y, double width, double height )
   {

   }
   
   @Override
   public void setRenderTargetMap()
   {

   }
   
	/*------------------------------------------------------------
    * Extended Operations
    --------------------------------------------------------------*/
	@Override
	public void setZLevel( double z )
	{
		// Stored in 16.16 fixed point; for example, z = 2.5 gives 163840.
		this.zLevel = (int) ( z * 65536 );
	}
	
	/**
	 * For each edge from the previous vertex to the current one, adds two triangles from the top
	 * height down by zLevel, with a horizontal normal at right angles to the edge. Vertices go at
	 * the front of intArray and normals start at n × 18 ints, so both halves stay in step.
	 * Lighting is on only for this draw.
	 */
	public final void renderPolygonWall( int[] xPoints, int[] yPoints, int[] zPoints )
	{
		// 36 ints per vertex: 18 for the six wall vertices and 18 for their normals. The array is
		// written from index 0, which is safe because fillPolygon has already drawn.
		intArray = ensureIntArraySize( intArray, xPoints.length * 36 );
		
		int vertIndex = 0;
		int normIndex = xPoints.length * 18;
		
		// Starting from the last vertex makes the first edge the closing edge back to vertex 0.
		int lx = xPoints[ xPoints.length - 1 ],
			ly = yPoints[ xPoints.length - 1 ],
			lz = zPoints[ zPoints.length - 1 ];
		
		for ( int i = 0; i < xPoints.length; i++ )
		{
			int cx = xPoints[i], cy = yPoints[i], cz = zPoints[i];
			
	        // The edge direction turned by 90°, which gives the wall's outward or inward normal
	        // depending on the winding.
	        double	nx = ly - cy,
            		ny = cx - lx;
	        // Coordinates are integers, so len is either 0 or at least 1; the test below only
	        // skips repeated points.
	        double	len = Math.sqrt( nx * nx + ny * ny );
	        
	        // skip degenerated edges
	        if ( len < 1e-10 ) continue;
			
	        // vertices
	        intArray[ vertIndex++ ] = lx;
	        intArray[ vertIndex++ ] = ly;
	        intArray[ vertIndex++ ] = lz;
	        
	        intArray[ vertIndex++ ] = lx;
	        intArray[ vertIndex++ ] = ly;
	        intArray[ vertIndex++ ] = lz - zLevel;
	        
	        intArray[ vertIndex++ ] = cx;
	        intArray[ vertIndex++ ] = cy;
	        intArray[ vertIndex++ ] = cz - zLevel;
	        
	        intArray[ vertIndex++ ] = cx;
	        intArray[ vertIndex++ ] = cy;
	        intArray[ vertIndex++ ] = cz - zLevel;

	        intArray[ vertIndex++ ] = cx;
	        intArray[ vertIndex++ ] = cy;
	        intArray[ vertIndex++ ] = cz;
	        
	        intArray[ vertIndex++ ] = lx;
	        intArray[ vertIndex++ ] = ly;
	        intArray[ vertIndex++ ] = lz;

			// Unit normal in 16.16; an edge along x gives (0, ±65536).
			int inx = (int) ( nx / len * 65536 ),
				iny = (int) ( ny / len * 65536 );
	        
	        // normals
	        intArray[ normIndex++ ] = inx;
	        intArray[ normIndex++ ] = iny;
	        intArray[ normIndex++ ] = 0;
	        
	        intArray[ normIndex++ ] = inx;
	        intArray[ normIndex++ ] = iny;
	        intArray[ normIndex++ ] = 0;
	        
	        intArray[ normIndex++ ] = inx;
	        intArray[ normIndex++ ] = iny;
	        intArray[ normIndex++ ] = 0;

	        intArray[ normIndex++ ] = inx;
	        intArray[ normIndex++ ] = iny;
	        intArray[ normIndex++ ] = 0;
	        
	        intArray[ normIndex++ ] = inx;
	        intArray[ normIndex++ ] = iny;
	        intArray[ normIndex++ ] = 0;
	        
	        intArray[ normIndex++ ] = inx;
	        intArray[ normIndex++ ] = iny;
	        intArray[ normIndex++ ] = 0;
	        
	        lx = cx;
	        ly = cy;
	        lz = cz;
		}
		
		// render
		intBuffer = ensureIntBufferSize( intBuffer, normIndex );
		// The buffer is filled up to normIndex, because the normals start at the fixed offset n ×
		// 18.
		intBuffer.clear();
		intBuffer.put( intArray, 0, normIndex );
		
		gl.glEnableClientState( GL10.GL_NORMAL_ARRAY );
		gl.glEnable( GL10.GL_LIGHTING );
		
		intBuffer.position( 0 );
		gl.glVertexPointer( 3, GL10.GL_FIXED, 0, intBuffer );

		// GL starts reading at the buffer's current position, so moving it makes the normal
		// pointer start at the normal block.
		intBuffer.position( xPoints.length * 18 );
		gl.glNormalPointer( GL10.GL_FIXED, 0, intBuffer );
	
		// Only the edges actually written are drawn; vertIndex/9 triangles are counted.
		gl.glDrawArrays( GL10.GL_TRIANGLES, 0, vertIndex / 3 );
		triCount += vertIndex / 9;

		gl.glDisableClientState( GL10.GL_NORMAL_ARRAY );
		gl.glDisable( GL10.GL_LIGHTING );
	}
	
	protected void renderElevation()
	{
		// set precision
		double precision = transform.readonly_ppu * ELEVATION_PREC_FAC;
		// Precision follows the current zoom, with the same factor that load uses.
		elevation.setPrecision( precision );
		
		// set zoffset
		DoublePoint p = new DoublePoint( render_bounds.dx / 2, render_bounds.dy );
		// (dx/2, dy) is the bottom-centre of the bounds, which the model view moves to its origin.
		transform.inverseTransform( p );
		
		// Terrain at that point therefore renders at height zero, keeping the view anchored near
		// the ground.
		zOffset = -elevation.getHeight( p.x, p.y );
			
		BoundingRegion region = transform.getSourceBoundingBoxes();
	    
		// Each source box of the region is meshed and drawn on its own.
		for ( int i = 0; i < region.getBoundingBoxNum(); i++ )
		{
			renderElevationBoundingBox( region.getBoundingBoxAt( i ) );
		}
	}
    
	/**
	 * Reused across boxes and frames to hold the height-field samples.
	 */
	DoubleBuffer heightBuffer = new DoubleBuffer();
	
	/**
	 * The height field holds five doubles per sample: x, y, z, and two values that are negated to
	 * form the normal's x and y, with z fixed at 1. The grid is w samples wide, so h = size/(w·5);
	 * for example w=3 and size 45 give h=3, that is 9 vertices, 4 cells and 24 indices.
	 */
	protected void renderElevationBoundingBox( BoundingBox bb )
	{		
		// read elevation data
		int w = elevation.getHeightField( bb, true, heightBuffer );
		int h = w > 0 ? heightBuffer.size / ( w * 5 ) : 0;
		
		if ( w <= 0 || h <= 0 ) return;
		
		// The raw backing array is read directly with its own index di.
		double[] buffer = heightBuffer.val;

		// create set of points
		geometry.setSize( w * h );
		
		// position points
		int di = 0;
		
		for ( int i = 0; i < geometry.size; i++ )
		{
			// Only x and y are copied, so that transformPoints can map them to screen space.
			geometry.x[i] = buffer[di++];
			geometry.y[i] = buffer[di++];

			// skip z and normal
			di += 3;
		}
		
		// Transforms the copied points in place into screen coordinates.
		transform.transformPoints( geometry );
		
		// create rendering data
		intArray = ensureIntArraySize( intArray, w * h * 8 );
		
		int vertIndex = 0;
		int normIndex = w * h * 3;
		int texIndex = w * h * 6;
		
		double ppu = transform.readonly_ppu;
		// Converts a height into screen units and then into 16.16.
		double zfac = ppu * 65536;
		
		// texfac is needed to undo the units in meters world
		double texfac = ( 111195.0837241914 / ( elevTexMaxHeight - elevTexMinHeight ) ) * 65536;
		// Shifts s by elevTexMinHeight, so heights are measured from the start of the ramp; with a
		// minimum of 0 the shift is 0.
		double texoff = ( - elevTexMinHeight / ( elevTexMaxHeight - elevTexMinHeight ) ) * 65536;
		
		di = 0;
		
		for ( int i = 0; i < geometry.size; i++ )
		{
			// skip x, y
			di += 2;
			
			// read z
			double z = buffer[ di++ ];
			
			// vertices
			intArray[ vertIndex++ ] = (int) ( 65536 * geometry.x[i] );
			intArray[ vertIndex++ ] = (int) ( 65536 * geometry.y[i] );
			// Uses the same zOffset as getHeight, so lines and polygons follow this surface.
			intArray[ vertIndex++ ] = (int) ( ( zOffset + z ) * zfac );
			
			// normals
			double nx = -buffer[ di++ ];
			double ny = -buffer[ di++ ];
			double nz = 1;
			
			// Scales the normal to unit length in 16.16; a flat sample gives (0, 0, 65536).
			double fac = 65536.0 / Math.sqrt( nx * nx + ny * ny + nz * nz );
			
			intArray[ normIndex++ ] = (int) ( nx * fac );
			intArray[ normIndex++ ] = (int) ( ny * fac );
			intArray[ normIndex++ ] = (int) ( nz * fac );
			
			// texture
			intArray[ texIndex++ ] = (int) ( z * texfac + texoff );
			// 0x8000 is 0.5 in 16.16, the middle of the single texel row.
			intArray[ texIndex++ ] = 0x00008000;
		}
      		
		// feed to OpenGL
		intBuffer = ensureIntBufferSize( intBuffer, w * h * 8 );
		intBuffer.clear();
		// All three blocks are copied into the buffer, which the three pointer calls below then
		// offset into.
		intBuffer.put( intArray, 0, w * h * 8 );		
		
		// create indices
		shortArray = ensureShortArraySize( shortArray, (w - 1) * (h - 1) * 6 );
		
		int indIndex = 0;
		
		for ( int y = 0; y < h - 1; y++ )
		{
			for ( int x = 0; x < w - 1; x++ )
			{
				// Each cell becomes two triangles; for w=3 the first cell gives (0,1,3) and
				// (1,4,3).
				int org = y * w + x;
				
				shortArray[ indIndex++ ] = (short) ( org );
				shortArray[ indIndex++ ] = (short) ( org + 1 );
				shortArray[ indIndex++ ] = (short) ( org + w );
				
				shortArray[ indIndex++ ] = (short) ( org + 1 );
				shortArray[ indIndex++ ] = (short) ( org + w + 1 );
				shortArray[ indIndex++ ] = (short) ( org + w );
			}
		}
		
		shortBuffer = ensureShortBufferSize( shortBuffer, indIndex );
		shortBuffer.clear();
		shortBuffer.put( shortArray, 0, indIndex );
		// The position goes back to 0 so that glDrawElements reads from the first index.
		shortBuffer.position( 0 );
		
		// render		
		gl.glMaterialfv( GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT_AND_DIFFUSE, new float[] { 1, 1, 1, 1 }, 0 );
		gl.glBindTexture( GL10.GL_TEXTURE_2D, textures[0] );
		
		gl.glEnableClientState( GL10.GL_NORMAL_ARRAY );
		gl.glEnableClientState( GL10.GL_TEXTURE_COORD_ARRAY );
		gl.glEnable( GL10.GL_LIGHTING );
		gl.glEnable( GL10.GL_TEXTURE_2D );
		
		intBuffer.position( 0 );
		// The pointers use offsets 0, w·h·3 and w·h·6 ints into the shared buffer, matching the
		// three blocks written above.
		gl.glVertexPointer( 3, GL10.GL_FIXED, 0, intBuffer );

		intBuffer.position( w * h * 3 );
		gl.glNormalPointer( GL10.GL_FIXED, 0, intBuffer );
		
		intBuffer.position( w * h * 6 );
		gl.glTexCoordPointer( 2, GL10.GL_FIXED, 0, intBuffer );
		
		// indIndex indices, three per triangle.
		gl.glDrawElements( GL10.GL_TRIANGLES, indIndex, GL10.GL_UNSIGNED_SHORT, shortBuffer );
		
		// Restored so that later line and polygon draws are unlit, untextured and use only the
		// vertex array.
		gl.glDisableClientState( GL10.GL_NORMAL_ARRAY );
		gl.glDisableClientState( GL10.GL_TEXTURE_COORD_ARRAY );
		gl.glDisable( GL10.GL_LIGHTING );
		gl.glDisable( GL10.GL_TEXTURE_2D );
	}
}
