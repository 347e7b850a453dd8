/*
 * Renders a street map as a lit, textured 3D terrain through JOGL. Every 2D drawing call is
 * forwarded to an AWT-based engine that paints into an 800 by 800 offscreen texture.
 * finalizeRendering then builds a ground mesh over a trapezoid of the map plane, fills per-vertex
 * heights, normals and optional elevation colors from the elevation database, and drapes the
 * texture over it. The code needs init, setGL and setMapRenderable to run before a frame, and each
 * frame's drawing to sit between initializeRendering and finalizeRendering. The per-vertex arrays
 * share one scratch float array and reuse direct buffers that only grow.
 */
package com.galrodor.map.geomap.render.jogl;

import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.DoublePointBuffer;
import com.galrodor.map.geomap.layout.street.StreetMapRenderable;
import com.galrodor.map.geomap.layout.street.terrain.GradientColorFunction;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.RenderEngineExtMapRenderable;
import com.galrodor.map.geomap.render.RenderFont;
import com.galrodor.map.geomap.render.RenderImage;
import com.galrodor.map.geomap.render.awt.RenderEngineGraphics2D;
import com.galrodor.map.geomap.terrain.ElevationDatabase;
import com.galrodor.map.geomap.terrain.MeshGenerator;
import com.galrodor.map.geomap.terrain.MeshGeneratorConcaveShape;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.SDFUtil;
import com.galrodor.sdf.SDFNode;
import com.sun.opengl.util.BufferUtil;
import com.sun.opengl.util.j2d.TextureRenderer;
import com.sun.opengl.util.texture.Texture;
import com.sun.opengl.util.texture.TextureCoords;

import java.nio.Buffer;
import java.nio.FloatBuffer;

import javax.media.opengl.GL;

public class RenderEngineJOGL extends RenderEngine implements RenderEngineExtMapRenderable
{
    static final double EARTH_RADIUS = 6500000.0;

    /**
     * Null until setGL; each GL call in this class goes through it, so setGL must run before
     * initializeRendering.
     */
    GL gl = null;

    /**
     * Both set by setMapRenderable and needed by every transform, mesh and fill method.
     */
    ElevationDatabase elevation = null;
    DrawPointTransformation draw_transform = null;
    DoublePoint tmp_point = new DoublePoint();
    /**
     * Reused for each batch from the mesh generator; fillVertices rewrites its coordinates from
     * data space to map-plane space in place.
     */
    DoublePointBuffer mesh = new DoublePointBuffer();
    /**
     * Shared scratch, grown to the largest batch so far; each fill method copies it into its own
     * buffer before returning, so the next fill may overwrite it.
     */
    float[] float_array = null;

    FloatBuffer vertices = null;
    FloatBuffer normals = null;
    FloatBuffer colors = null;
    FloatBuffer tex_coords = null;

    RenderEngineGraphics2D texture_engine = new RenderEngineGraphics2D();
    TextureRenderer map_texture_renderer = null;
    
    /**
     * Elevation subtracted from every vertex height, so the sampled reference point sits near
     * zero.
     */
    float view_height = 0.0f;

    float height_scale = 1.0f;

    /**
     * The texture size is also the render bounds set in init, so map drawing coordinates are
     * texture pixels.
     */
    int map_texture_width = 800;
    int map_texture_height = 800;

    float ambient_light = 0.2f;
    float diffuse_light = 0.8f;
    /**
     * Number of mesh steps across the transformation size; createMapMesh divides by it.
     */
    int sample_num = 200;

    boolean auto_height = true;
    double height_correction = 1.0;
    /**
     * Trapezoid edges in map-plane units; the defaults span y from -1 to 1, with the far edge
     * twice as wide as the near one.
     */
    double terrain_near = -1.0;
    double terrain_near_width = 1.0;
    double terrain_far = 1.0;
    double terrain_far_width = 2.0;

    float camera_angle = 45.0f;

    boolean show_grid = false;

    RenderColor fog_color = null;
    float fog_density = 0.0f;
    float fog_start = 0.0f;
    float fog_end = 0.0f;

    RenderColor elevation_col = RenderColor.WHITE;
    GradientColorFunction elevation_col_func = null;
    /**
     * Filled lazily by initColorMap; three floats for each of the 65536 short height values.
     */
    float[] color_map = null;

    /**
     * Scratch point: holds the data position on entry to getGradient and the gradient on return.
     */
    final DoublePoint gradient = new DoublePoint();

    public RenderEngineJOGL()
    {
        super();
    }

    @Override
    public void init(SDFNode props, StreamLocator locator) throws Exception
    {
        super.init(props, locator);

        // Each setting keeps its field default when the key is absent.
        ambient_light = props.getFloat("ambientLight", 0.2f);
        diffuse_light = props.getFloat("diffuseLight", 0.8f);
        sample_num = props.getInteger("sampleNum", 200);

        auto_height = props.getBoolean("viewHeightAdjust", true);
        height_correction = props.getDouble("heightCorrectionFactor", 1.0);
        terrain_near = props.getDouble("terrainNear", -1.0);
        terrain_near_width = props.getDouble("terrainNearWidth", 1.0);
        terrain_far = props.getDouble("terrainFar", 1.0);
        terrain_far_width = props.getDouble("terrainFarWidth", 2.0);

        fog_color = SDFUtil.getColor(props, "fog.color", null);
        // Density, start and end are read only when a fog color is configured.
        if(fog_color != null)
        {
            fog_density = props.getFloat("fog.density");
            fog_start = props.getFloat("fog.start");
            fog_end = props.getFloat("fog.end");
        }

        camera_angle = props.getFloat("cameraAngle", 45.0f);
        show_grid = props.getBoolean("showGrid", false);

        initElevationColor(props, locator);

        // The texture and the engine's graphics are created once at the fixed size;
        // initializeRendering replaces the graphics each frame.
        setRenderBounds(0.0, 0.0, map_texture_width, map_texture_height);
        map_texture_renderer = new TextureRenderer(map_texture_width, map_texture_height, true);
        texture_engine.setGraphics(map_texture_renderer.createGraphics(),
                                   map_texture_width, map_texture_height);
    }

    public void initElevationColor(SDFNode props, StreamLocator locator)
            throws Exception
    {
        elevation_col = SDFUtil.getColor(props, "elevation.color", RenderColor.WHITE);

        String elevation_col_str = props.getString("elevationColors", null);
        // Without an elevationColors string no gradient is built, and renderMapMesh then skips the
        // color array.
        if(elevation_col_str == null)
            elevation_col_func = null;
        else
        {
            elevation_col_func = new GradientColorFunction();
            elevation_col_func.init(elevation_col_str);
        }
    }
    
    /**
     * Needs elevation set by setMapRenderable and a non-null gradient function; renderMapMesh
     * builds the table once on the first frame and reuses it afterwards.
     */
    protected void initColorMap()
    {
        RenderColor color = new RenderColor();
        // one RGB triple per possible short height value
        color_map = new float[65536*3];
        
        // Index i covers every short value: i - 32768 runs from -32768 at i = 0 to 32767 at i =
        // 65535, the same offset fillColors applies.
        for(int i = 0; i < 65536; i++) {
            // The real height is multiplied by a fixed factor before the gradient lookup.
            double height = elevation.getRealHeight((short)(i - 32768))*114035.08771929824;
            elevation_col_func.getColor((float)height, color);
            color_map[i*3 + 0] = color.r;
            color_map[i*3 + 1] = color.g;
            color_map[i*3 + 2] = color.b;
        }
    }

    /**
     * Sets fixed state once for the context; initializeRendering turns depth test and lighting on
     * again each frame.
     */
    public void setGL(GL gl)
    {
        this.gl = gl;

        gl.glShadeModel(GL.GL_SMOOTH);
        gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_FILL);
        gl.glEnable(GL.GL_DEPTH_TEST);
        gl.glEnable(GL.GL_LINE_SMOOTH);

        if(fog_color != null)
        {
            float[] float_col = new float[4];

            float_col[0] = fog_color.r;
            float_col[1] = fog_color.g;
            float_col[2] = fog_color.b;
            float_col[3] = fog_color.a;

            // Clearing to the fog color makes the background match fully fogged terrain.
            gl.glClearColor(float_col[0], float_col[1], float_col[2], float_col[3]);

            gl.glFogi(GL.GL_FOG_MODE, GL.GL_LINEAR);  // Fog Mode
            gl.glFogfv(GL.GL_FOG_COLOR, float_col, 0);  // Set Fog Color
            gl.glFogf(GL.GL_FOG_DENSITY, fog_density);  // How Dense Will The Fog Be
            gl.glHint(GL.GL_FOG_HINT, GL.GL_DONT_CARE);  // Fog Hint Value
            gl.glFogf(GL.GL_FOG_START, fog_start);  // Fog Start Depth
            gl.glFogf(GL.GL_FOG_END, fog_end);  // Fog End Depth

            gl.glEnable(GL.GL_FOG);  // Enables GL_FOG
        }

        float[] ambientColor = { ambient_light, ambient_light, ambient_light, 1.0f };
        float[] diffuseColor = { diffuse_light, diffuse_light, diffuse_light, 1.0f };
        // A w of zero makes LIGHT0 a directional light coming from (1, 1, 1).
        float[] diffusePosition = { 1.0f, 1.0f, 1.0f, 0.0f };
        
        gl.glEnable(GL.GL_LIGHTING);
        gl.glLightfv(GL.GL_LIGHT0, GL.GL_AMBIENT, ambientColor, 0);
        gl.glLightfv(GL.GL_LIGHT0, GL.GL_DIFFUSE, diffuseColor, 0);
        gl.glLightfv(GL.GL_LIGHT0, GL.GL_POSITION, diffusePosition, 0);
        gl.glEnable(GL.GL_LIGHT0);

        gl.glLightModelfv(GL.GL_LIGHT_MODEL_AMBIENT, ambientColor, 0);

        // With color material on, the vertex colors from fillColors drive the front ambient and
        // diffuse material.
        gl.glEnable(GL.GL_COLOR_MATERIAL);
        gl.glColorMaterial(GL.GL_FRONT, GL.GL_AMBIENT_AND_DIFFUSE);
    }

    @Override
    public void setMapRenderable(StreetMapRenderable mapRenderable)
    {
        elevation = mapRenderable.getElevation();
        draw_transform = mapRenderable.getTransformation();

        // Must run after init, as auto height and height correction come from the properties.
        computeElevationParams();
    }

    void transformMapTextureToMapPlane(DoublePoint p)
    {  // map from [0 .. map_texture_width/height] to [(-1, 1) .. (1, -1)]
        // Example with width 800: x 0 gives -1, 400 gives 0, 800 gives 1; y is flipped, so y 200
        // gives 0.5.
        p.x = p.x * 2.0 / map_texture_width - 1.0;
        p.y = 1.0 - p.y * 2.0 / map_texture_height;
    }

    void transformMapPlaneToMapTexture(DoublePoint p)
    {  // map from [(-1, 1) .. (1, -1)] to [0 .. map_texture_width/height]
        p.x = (p.x + 1.0) * map_texture_width / 2.0;
        p.y = (1.0 - p.y) * map_texture_height / 2.0;
    }

    void transformMapPlaneToData(DoublePoint p)
    {  // map from [(-1, 1) .. (1, -1)] to elevation data space
        // Same as transformMapPlaneToMapTexture, then back through the draw transformation into
        // elevation data space.
        p.x = (p.x + 1.0) * map_texture_width / 2.0;
        p.y = (1.0 - p.y) * map_texture_height / 2.0;
        draw_transform.inverseTransform(p);
    }

    void transformDataToMapPlane(DoublePoint p)
    {  // map from elevation data space to [(-1, 1) .. (1, -1)]
        draw_transform.transform(p);
        p.x = p.x * 2.0 / map_texture_width - 1.0;
        p.y = 1.0 - p.y * 2.0 / map_texture_height;
    }

    void transformDataToMapPlane(DoublePointBuffer points)
    {  // map from elevation data space to [(-1, 1) .. (1, -1)]
        // Mutates the buffer in place, so callers that need data-space positions must read them
        // first.
        draw_transform.transformPoints(points);

        int size = points.size;
        double[] x = points.x;
        double[] y = points.y;
        for(int i = 0; i < size; i++)
        {
            x[i] = x[i] * 2.0 / map_texture_width - 1.0;
            y[i] = 1.0 - y[i] * 2.0 / map_texture_height;
        }
    }

    /**
     * Writes three floats per point, laid out as (plane x, height, plane y), so the height is the
     * vertical axis.
     */
    void fillVertices(DoublePointBuffer points)
    {
        int size = points.size;

        int float_num = size*3;
        double[] x = points.x;
        double[] y = points.y;

        if((float_array == null) || (float_array.length < float_num))
            float_array = new float[float_num];
            
        if((vertices == null) || (vertices.capacity() < float_num))
            vertices = BufferUtil.newFloatBuffer(float_num);

        // vertex layout is (plane x, height, plane y)
        int vertex_index = 1;
        int i;
        // Heights are read while the points are still in data space, which is why this loop comes
        // before the in-place transform.
        for(i = 0; i < size; i++)
        {
            // Example: height 150, view height 100 and scale 0.002 give 50 * 0.002 - 0.1 = 0.0.
            float_array[vertex_index] =
                        (float)((elevation.getHeight(x[i], y[i]) - view_height)*
                            height_scale - 0.1);
            vertex_index += 3;
        }

        transformDataToMapPlane(points);

        vertex_index = 0;
        // Writes plane x at offset 0 and plane y at offset 2 of each triple, skipping the height
        // already at offset 1.
        for(i = 0; i < size; i++)
        {
            float_array[vertex_index] = (float)x[i];
            vertex_index += 2;
            float_array[vertex_index++] = (float)y[i];
        }

        ((Buffer)vertices).clear();
        vertices.put(float_array, 0, float_num);
        ((Buffer)vertices).rewind();
    }

    /**
     * Reads data-space positions, so it must run before fillVertices transforms the same buffer.
     */
    void fillNormals(DoublePointBuffer points)
    {
        int size = points.size;

        int float_num = size*3;
        double[] x = points.x;
        double[] y = points.y;   
        
        if((float_array == null) || (float_array.length < float_num))
            float_array = new float[float_num];

        if((normals == null) || (normals.capacity() < float_num))
            normals = BufferUtil.newFloatBuffer(float_num);

        int vertex_index = 0;
        for(int i = 0; i < size; i++)
        {
            gradient.x = x[i];
            gradient.y = y[i];
            elevation.getGradient(gradient);

            // The normal is (-gx, 1, -gy) scaled to unit length; gradient (0.75, 0) gives length
            // 1.25 and normal (-0.6, 0.8, 0).
            double length = (float)Math.sqrt(1.0 + gradient.x*gradient.x +
                                             gradient.y*gradient.y);

            float_array[vertex_index++] = (float)(-gradient.x/length);
            float_array[vertex_index++] = (float)(1.0/length);
            float_array[vertex_index++] = (float)(-gradient.y/length);
        }

        ((Buffer)normals).clear();
        normals.put(float_array, 0, float_num);

        ((Buffer)normals).rewind();
    }

    /**
     * Needs color_map built and data-space points, so it too runs before fillVertices.
     */
    void fillColors(DoublePointBuffer points)
    {
        int size = points.size;

        int float_num = size*3;

        if((float_array == null) || (float_array.length < float_num))
            float_array = new float[float_num];

        if((colors == null) || (colors.capacity() < float_num))
            colors = BufferUtil.newFloatBuffer(float_num);

        int vertex_index = 0;
        
        short[] height_field = new short[points.size];
        elevation.getHeightField(points, height_field);
        
        for(int i = 0; i < height_field.length; i++)
        {
        	// Subtracting Short.MIN_VALUE maps -32768 to 0 and 0 to 32768, the row of that height
        	// in color_map.
        	int index = height_field[i]-Short.MIN_VALUE;
            float_array[vertex_index++] = color_map[index*3+0];
            float_array[vertex_index++] = color_map[index*3+1];
            float_array[vertex_index++] = color_map[index*3+2];
        }

        ((Buffer)colors).clear();
        colors.put(float_array, 0, float_num);

        ((Buffer)colors).rewind();
    }
    
    /**
     * Expects points already in map-plane space [-1, 1], so it runs after fillVertices.
     */
    void fillTextureCoords(DoublePointBuffer points, TextureCoords coords)
    {
        float top = coords.top();
        float bottom = coords.bottom();
        float left = coords.left();
        float right = coords.right();

        int size = points.size;

        int float_num = size*2;
        double[] x = points.x;
        double[] y = points.y;   
        
        if((float_array == null) || (float_array.length < float_num))
            float_array = new float[float_num];

        if((tex_coords == null) || (tex_coords.capacity() < float_num))
            tex_coords = BufferUtil.newFloatBuffer(float_num);

        int vertex_index = 0;
        for(int i = 0; i < size; i++)
        {
            // x = -1 gives left and x = 1 gives right; likewise y = -1 gives bottom and y = 1
            // gives top.
            float_array[vertex_index++] = (float)((x[i] + 1.0)/2.0)*(right - left) + left;
            float_array[vertex_index++] = (float)((y[i] + 1.0)/2.0)*(top - bottom) + bottom;
        }

        ((Buffer)tex_coords).clear();
        tex_coords.put(float_array, 0, float_num);
        ((Buffer)tex_coords).rewind();
    }

    void computeElevationParams()
    {
        // The reference point (0, -1) is the bottom centre of the map plane, texture pixel (400,
        // 800) at the default size.
        if (auto_height)
        {
            DoublePoint p = new DoublePoint(0.0,-1.0);
            transformMapPlaneToData(p);

            view_height = (float)elevation.getHeight(p.x, p.y);
        }
        else
            view_height = 0.0f;

        // Scale from the draw transformation, doubled and multiplied by the configured correction
        // factor.
        height_scale = (float)(draw_transform.getHeightScale()*2.0*height_correction);
    }

    @Override
    public void initializeRendering()
    {
        gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
        gl.glEnable(GL.GL_DEPTH_TEST);
        
        gl.glEnable(GL.GL_LIGHTING);

        gl.glMatrixMode(GL.GL_PROJECTION);
        gl.glLoadIdentity();
        // Near plane 0.3 and far plane 2.5 bound which terrain can be seen.
        gl.glFrustum(-0.1,0.1,-0.1,0.1,0.3,2.5);  // Create Frustum

        gl.glMatrixMode(GL.GL_MODELVIEW);
        // Read bottom-up, each vertex is shifted 0.5 along y, tilted by the camera angle about x,
        // pushed 2 along z, and then z is mirrored.
        gl.glLoadIdentity();
        gl.glScalef(1.0f,1.0f,-1.0f);
        gl.glTranslatef(0.0f,0.0f,2.0f);
        gl.glRotatef(-camera_angle,1.0f,0.0f,0.0f);
        gl.glTranslatef(0.0f,0.5f,0.0f);

        // A fresh graphics context each frame; renderMapMesh disposes it before the texture is
        // uploaded, so drawing calls belong between these two methods.
        texture_engine.setGraphics(map_texture_renderer.createGraphics(),
                                   map_texture_width, map_texture_height);

        texture_engine.setColor(RenderColor.BLUE);
        texture_engine.clear();
    }

    protected MeshGenerator createMapMesh()
    {
        // Example: transformation size 1000 with 200 samples gives a step of 5 data units.
        double step = draw_transform.getSize()/sample_num;

        DoublePoint p = new DoublePoint();
        DoublePointBuffer concave_shape = new DoublePointBuffer();

        // Corners in order far-left, far-right, near-right, near-left; each is taken from the map
        // plane into data space for the mesh generator.
        p.x = -terrain_far_width/2.0;
        p.y = terrain_far;
        transformMapPlaneToData(p);
        concave_shape.addPoint(p.x, p.y);
        
        p.x = terrain_far_width/2.0;
        p.y = terrain_far;
        transformMapPlaneToData(p);
        concave_shape.addPoint(p.x, p.y);

        p.x = terrain_near_width/2.0;
        p.y = terrain_near;
        transformMapPlaneToData(p);
        concave_shape.addPoint(p.x, p.y);

        p.x = -terrain_near_width/2.0;
        p.y = terrain_near;
        transformMapPlaneToData(p);
        concave_shape.addPoint(p.x, p.y);

        return new MeshGeneratorConcaveShape(concave_shape, step);
    }

    @Override
    public void finalizeRendering()
    {
        gl.glEnable(GL.GL_LIGHTING);
        gl.glEnable(GL.GL_BLEND);

        // The mesh is rebuilt each frame from the current trapezoid settings.
        MeshGenerator mesh_generator = createMapMesh();
        renderMapMesh(mesh_generator);

        gl.glFlush();
    }

    /**
     * Draws each normal as a red line of length 0.05 from its vertex, with lighting off so the
     * lines keep their color.
     */
    public void renderMapNormals(MeshGenerator mesh_generator)
    {
        mesh_generator.reset();

        gl.glDisable(GL.GL_LIGHTING);
        gl.glEnable(GL.GL_LINE_SMOOTH);
        gl.glPointSize(3.0f);
        gl.glLineWidth(1.0f);

        gl.glColor3f(1.0f, 0.0f, 0.0f);

        while(true)
        {
            int type = mesh_generator.nextVertices(mesh);
            if(type == MeshGenerator.TYPE_END) break;

            // Normals first, because fillVertices turns mesh into map-plane coordinates.
            fillNormals(mesh);
            fillVertices(mesh);
            
            // Normals and vertices share the three-floats-per-vertex layout, so one index walks
            // both buffers.
            int vertex_index = 0;            
            for(int i = 0; i < mesh.size; i++)
            {
                float vx = vertices.get(vertex_index);
                float nx = normals.get(vertex_index++);
                float vy = vertices.get(vertex_index);
                float ny = normals.get(vertex_index++);
                float vz = vertices.get(vertex_index);
                float nz = normals.get(vertex_index++);

                gl.glBegin(GL.GL_LINES);
                gl.glVertex3f(vx, vy, vz);
                gl.glVertex3f(vx + 0.05f*nx, vy + 0.05f*ny, vz + 0.05f*nz);
                gl.glEnd();
            }
        }
    }

    public void renderMapMesh(MeshGenerator mesh_generator)
    {
        mesh_generator.reset();

        int vertex_count = 0;

        gl.glEnable(GL.GL_LIGHTING);
        gl.glEnable(GL.GL_BLEND);

        // Marking the whole area dirty and disposing the graphics makes this frame's 2D drawing
        // part of the texture fetched next.
        map_texture_renderer.markDirty(0, 0, map_texture_width, map_texture_height);
        texture_engine.getGraphics().dispose();
        Texture map_texture = map_texture_renderer.getTexture();
        TextureCoords coords = map_texture.getImageTexCoords();
        map_texture.bind();
        map_texture.enable();

        // In decal mode the texture alpha blends texture color over the lit fragment color, so
        // elevation colors show where the texture is not opaque.
        gl.glTexEnvf(GL.GL_TEXTURE_ENV, GL.GL_TEXTURE_ENV_MODE, GL.GL_DECAL);

        if(color_map == null && elevation_col_func != null)
        	initColorMap();
        
        while(true)
        {
            // Each batch comes back as separate triangles, a strip or a fan; TYPE_END stops the
            // loop.
            int type = mesh_generator.nextVertices(mesh);
            if(type == MeshGenerator.TYPE_END) break;

            // The fill order below matters: colors and normals read data-space positions,
            // fillVertices then moves mesh to plane space, which fillTextureCoords needs.
            if(elevation_col_func != null) {
                gl.glEnableClientState(GL.GL_COLOR_ARRAY);
                fillColors(mesh);
                gl.glColorPointer(3, GL.GL_FLOAT, 0, colors);
            } else {
                gl.glDisableClientState(GL.GL_COLOR_ARRAY);
            }
            
            gl.glEnableClientState(GL.GL_NORMAL_ARRAY);
            fillNormals(mesh);
            gl.glNormalPointer(GL.GL_FLOAT, 0, normals);
            
            gl.glEnableClientState(GL.GL_VERTEX_ARRAY);
            fillVertices(mesh);
            gl.glVertexPointer(3, GL.GL_FLOAT, 0, vertices);
            
            gl.glEnableClientState(GL.GL_TEXTURE_COORD_ARRAY);
            fillTextureCoords(mesh, coords);
            gl.glTexCoordPointer(2, GL.GL_FLOAT, 0, tex_coords);
            
            // Any other batch type is filled but not drawn.
            switch(type)
            {
                case MeshGenerator.TYPE_TRIANGLES:  // separate triangles
                    gl.glDrawArrays(GL.GL_TRIANGLES, 0, mesh.size);
                    break;
                case MeshGenerator.TYPE_STRIP:  // triangle strip
                    gl.glDrawArrays(GL.GL_TRIANGLE_STRIP, 0, mesh.size);
                    break;
                case MeshGenerator.TYPE_FAN:  // triangle fan
                    gl.glDrawArrays(GL.GL_TRIANGLE_FAN, 0, mesh.size);
                    break;
            }
            
            vertex_count += mesh.size;
        }
        // Prints the total number of vertices drawn this frame.
        System.out.println("vertex count: "+vertex_count);
        map_texture.disable();
    }

    @Override
    public void clear()
    {
        // Clears the texture drawing, not the GL frame buffer.
        texture_engine.clear();
    }
    
    /**
     * Text metrics come from the texture engine, since that is where text is drawn.
     */
    @Override
    public double getFontAscent()
    {
        return texture_engine.getFontAscent();
    }

    @Override
    public double getFontDescent()
    {
        return texture_engine.getFontDescent();
    }

    @Override
    public double getFontWidth(char c)
    {
        return texture_engine.getFontWidth(c);
    }

    @Override
    public double getFontWidth(String str)
    {
        return texture_engine.getFontWidth(str);
    }

    @Override
    public void renderEllipse(double x, double y, double width, double height)
    {
        texture_engine.renderEllipse(x, y, width, height);
    }
    
    @Override
    public void renderFilledEllipse(double x, double y,
                                    double width, double height)
    {
        texture_engine.renderFilledEllipse(x, y, width, height);
    }

    @Override
    public void renderFilledRectangle(double x, double y,
                                      double width, double height)
    {
        texture_engine.renderFilledRectangle(x, y, width, height);
    }

    @Override
    public void renderFilledRoundRect(double x, double y,
                                      double width, double height,
                                      double arcWidth, double arcHeight)
    {
        texture_engine.renderFilledRoundRect(x, y, width, height,
                                             arcWidth, arcHeight);
    }

    @Override
    public void renderImage(RenderImage image, double x, double y)
    {
        texture_engine.renderImage(image,  x, y);
    }

    @Override
    public void renderLine(double x1, double y1, double x2, double y2)
    {
        texture_engine.renderLine(x1, y1, x2, y2);
    }

    @Override
    public void renderGeometry(DoubleGeometry geometry)
    {
        texture_engine.renderGeometry(geometry);
    }

    @Override
    public void renderGeometryOutline(DoubleGeometry geometry)
    {
        texture_engine.renderGeometryOutline(geometry);
    }

    @Override
    public void renderRectangle(double x, double y,
                                double width, double height)
    {
        texture_engine.renderRectangle(x, y, width, height);
    }

    @Override
    public void renderRotatedString(String str, double x, double y, double angle)
    {
        texture_engine.renderRotatedString(str, x, y, angle);
    }

    @Override
    public void renderRotatedStringBorder(String str,
                                          double x, double y, double angle)
    {
        texture_engine.renderRotatedStringBorder(str, x, y, angle);
    }

    @Override
    public void renderRoundRect(double x, double y,
                                double width, double height,
                                double arcWidth, double arcHeight)
    {
        texture_engine.renderRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    @Override
    public void renderString(String str, double x, double y)
    {
        texture_engine.renderString(str, x, y);
    }

    @Override
    public void renderStringBorder(String str, double x, double y)
    {
        texture_engine.renderStringBorder(str, x, y);
    }

    @Override
    public void setColor(RenderColor color)
    {
        // Setters update both this engine's inherited state and the texture engine, keeping the
        // two in step.
        super.setColor(color);
        texture_engine.setColor(color);
    }

    @Override
    public void setFont(RenderFont font)
    {
        super.setFont(font);
        texture_engine.setFont(font);
    }

    @Override
    public void setJoinRule(int rule)
    {
        super.setJoinRule(rule);
        texture_engine.setJoinRule(rule);
    }

    @Override
    public void setPolylineSegmentLength(double length)
    {
        super.setPolylineSegmentLength(length);
        texture_engine.setPolylineSegmentLength(length);
    }

    @Override
    public void setPolylineStyle(int style)
    {
        super.setPolylineStyle(style);
        texture_engine.setPolylineStyle(style);
    }

    @Override
    public void setPolylineWidth(double width)
    {
        super.setPolylineWidth(width);
        texture_engine.setPolylineWidth(width);
    }

    @Override
    public void setRenderQuality(int quality)
    {
        super.setRenderQuality(quality);
        texture_engine.setRenderQuality(quality);
    }
}
