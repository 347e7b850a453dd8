/*
 * Draws a street-map layer from square image tiles, fetched by a loader chosen from the layer
 * properties; loading, cache clearing and disposal are handed to that loader. Painting takes one
 * of two paths. For linear or Mercator transforms, each visible tile is drawn whole under an
 * affine matrix fitted to three of its corners. For any other transform, pixels are filled one by
 * one into a reused buffer: each target pixel is inverse-transformed and the covering tile is
 * sampled. The outer matrix, points, buffer and scanline are scratch state shared by these paths.
 * init must run before any method that uses tile_loader.
 */
package com.galrodor.map.geomap.layout.street.tiles;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.DoublePointBuffer;
import com.galrodor.map.geomap.geo.PerspectiveMatrix;
import com.galrodor.map.geomap.layout.street.MapLayer;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.layout.street.transform.LinearPointTransformation;
import com.galrodor.map.geomap.layout.street.transform.MercatorTransformation;
import com.galrodor.map.geomap.render.BufferedRenderImage;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.RenderImage;
import com.galrodor.map.geomap.util.StringTemplate;
import com.galrodor.map.geomap.util.Utils;
import com.galrodor.map.geomap.util.locator.ImageLocator;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class StreetMapLayerTiles extends MapLayer
{
    String map = null;
    /**
     * Stays null until init finds a matching property; when several match, the last match assigned
     * in init is kept.
     */
    ImageTileLoader tile_loader = null;

    /**
     * Scratch objects reused on every paint. The s points hold tile pixel corners or screen
     * positions; the d points hold where those land after transforming.
     */
    PerspectiveMatrix matrix =  new PerspectiveMatrix();
    DoublePoint s1 = new DoublePoint(), s2 = new DoublePoint(), s3 = new DoublePoint();
    DoublePoint d1 = new DoublePoint(), d2 = new DoublePoint(), d3 = new DoublePoint();
    /**
     * Kept between paintPerfect calls and reallocated only when the render bounds change size.
     */
    BufferedRenderImage buffer = null;
    /**
     * Per-column source coordinates for the current row; a NaN x marks a column with no inverse
     * mapping, and its y is then left stale.
     */
    DoublePointBuffer scanline = null;

    ImageLocator locator = null;

    @Override
    public void init(SDFNode props, StreamLocator locator) throws Exception
    {
        super.init(props, locator);

        // Checked in this order and each match replaces the earlier loader, so urlPattern beats
        // osmServer, which beats mosaicServer; with none of them set, tile_loader stays null.
        String mosaic_server = props.getString("mosaicServer", null);
        if (mosaic_server != null) this.tile_loader = new MosaicLoader(props, locator);
        if (props.getBoolean("osmServer", false)) this.tile_loader = new OSMLoader(props, locator);
        if (props.getString("urlPattern", null) != null) this.tile_loader = new GenericLoader(props, locator);

        // The cast throws ClassCastException unless the locator is an ImageLocator; loadTile
        // fetches tile images through this field.
        this.locator = (ImageLocator)locator;
    }

    public Tile getTile(int level, int x, int y)
    {
        // The cast relies on the loader storing Tile objects, which loadTile creates; a null
        // result is treated as a missing tile by getImage and paintPerfect.
        return (Tile)this.tile_loader.getTile(level, x, y);
    }

    public RenderImage getImage(int level, int x, int y)
    {
        Tile tile = getTile(level, x, y);
        return tile == null ? null : tile.image;
    }

    public void requestLoad(DrawPointTransformation transform)
    {
        this.tile_loader.requestLoad(transform);
    }

    public void load(DrawPointTransformation transform) throws Exception
    {
        this.tile_loader.load(transform);
    }

    public void abortLoad()
    {
        this.tile_loader.abortLoad();
    }

    public void paint(RenderContext context, RenderEngine engine, DrawPointTransformation transform)
    {
        // Linear and Mercator transformations take the per-tile affine path; every other
        // transformation goes through per-pixel resampling in paintPerfect.
        if ((transform instanceof LinearPointTransformation) || (transform instanceof MercatorTransformation))
            paintAffine(context, engine, transform);
        else paintPerfect(context, engine, transform);
    }

    public void paintAffine(RenderContext context, RenderEngine engine, DrawPointTransformation transform)
    {
        TileLoader.TileCoordEnumerator tile_enum = this.tile_loader.getTileCoordEnumerator(transform);
        while (tile_enum.nextTile())
            paintTileAffine(context, engine, transform, tile_enum.level, tile_enum.x, tile_enum.y, tile_enum.tile_num_x, tile_enum.tile_num_y);
    }

    protected void paintTileAffine(RenderContext context, RenderEngine engine, DrawPointTransformation transform,
                                   int level, int x, int y, int tile_num_x, int tile_num_y)
    {
        RenderImage image = getImage(level, x, y);
        if (image == null) return;

        // Tile corners in map units: x runs right from map_min_x, y runs down from map_max_y, so
        // row 0 is the top edge. Example: map -PI..PI with 4 tiles across, x=1 gives -PI + 1/4 *
        // 2PI = -PI/2.
        DoublePoint min_p = new DoublePoint(
            this.tile_loader.map_min_x + x / (double)tile_num_x * (this.tile_loader.map_max_x - this.tile_loader.map_min_x),
            this.tile_loader.map_max_y + y / (double)tile_num_y * (this.tile_loader.map_min_y - this.tile_loader.map_max_y));
        DoublePoint max_p = new DoublePoint(
            this.tile_loader.map_min_x + (x + 1) / (double)tile_num_x * (this.tile_loader.map_max_x - this.tile_loader.map_min_x),
            this.tile_loader.map_max_y + (y + 1) / (double)tile_num_y * (this.tile_loader.map_min_y - this.tile_loader.map_max_y));

        // Back to source coordinates (degrees for the Mercator loaders) so the layer transform can
        // place the corners.
        this.tile_loader.inverseTransformPosition(min_p);
        this.tile_loader.inverseTransformPosition(max_p);

        // Three point pairs pin the affine map: pixel (0,0) to top-left, (tile_width,0) to
        // top-right, (0,tile_height) to bottom-left. If any corner fails to transform, the tile is
        // not drawn.
        this.s1.x = 0; this.s1.y = 0;
        this.d1.x = min_p.x; this.d1.y = min_p.y;
        if (!transform.transform(this.d1)) return;
        this.s2.x = this.tile_loader.tile_width; this.s2.y = 0;
        this.d2.x = max_p.x; this.d2.y = min_p.y;
        if (!transform.transform(this.d2)) return;
        this.s3.x = 0; this.s3.y = this.tile_loader.tile_height;
        this.d3.x = min_p.x; this.d3.y = max_p.y;
        if (!transform.transform(this.d3)) return;

        if (!this.matrix.mapPoints(this.s1, this.d1, this.s2, this.d2, this.s3, this.d3)) return;

        // The tile matrix is combined with the engine's current matrix so the existing view still
        // applies, then the old one is restored so later drawing is unaffected.
        PerspectiveMatrix old_matrix = engine.getMatrix();
        if (old_matrix != null) this.matrix.preMultiply(old_matrix);

        engine.setMatrix(this.matrix);
        engine.renderImage(image, 0, 0);
        engine.setMatrix(old_matrix);
    }

    /**
     * Fills scanline at absolute indices min_x..max_x, sized to max_x + 1. Only every 20th column
     * and the last one are inverse-transformed directly; the columns between are filled according
     * to the state of the two sampled ends.
     */
    protected void fillScanline(DrawPointTransformation transform, int min_x, int max_x, int y)
    {
        this.scanline.setSize(max_x + 1);

        // Example: min_x 0 and max_x 45 give exact samples at 0, 20, 40 and 45, with the gaps
        // filled afterwards.
        int step = 20;
        int x1 = min_x;
        int x2 = min_x;

        while (true)
        {
            this.s1.x = x2; this.s1.y = y;
            if (transform.inverseTransform(this.s1))
            {
                this.scanline.x[x2] = this.s1.x;
                this.scanline.y[x2] = this.s1.y;
            }
            else this.scanline.x[x2] = Double.NaN;

            // The first sample has no left partner, so nothing is filled yet.
            if (x2 > min_x)
            {
                boolean x1_valid = !Double.isNaN(this.scanline.x[x1]);
                boolean x2_valid = !Double.isNaN(this.scanline.x[x2]);

                // The ascending check keeps interpolation out of spans where source x drops, for
                // instance across a wrap, since blending there would smear the image across the
                // map.
                if (x1_valid && x2_valid && this.scanline.x[x2] > this.scanline.x[x1])
                {
                    /* both points are valid, x2 lies right of x1 in source coordinates and we can just interpolate in between */

                    double xx1 = this.scanline.x[x1];
                    double xx2 = this.scanline.x[x2];
                    double yx1 = this.scanline.y[x1];
                    double yx2 = this.scanline.y[x2];
                    double fac;
                    for (int i = x1 + 1; i < x2; i++)
                    {
                        fac = (i - x1) / (double)(x2 - x1);
                        this.scanline.x[i] = (1 - fac) * xx1 + fac * xx2;
                        this.scanline.y[i] = (1 - fac) * yx1 + fac * yx2;
                    }
                }
				else if (!x1_valid && !x2_valid)
				{
					/* both are invalid, we assume that all points between are invalid, too */

                    for (int i = x1 + 1; i < x2; i++)
						this.scanline.x[i] = Double.NaN;
                }
                else
                {
                    /* only one point is valid or the points are not ascending, we need to transform all the in between points */

                    for (int i = x1 + 1; i < x2; i++)
                    {
                        this.s1.x = i; this.s1.y = y;
                        if (transform.inverseTransform(this.s1))
                        {
                            this.scanline.x[i] = this.s1.x;
                            this.scanline.y[i] = this.s1.y;
                        }
                        else this.scanline.x[i] = Double.NaN;
                    }
                }
            }

            x1 = x2;
            // The last step is shortened so it ends exactly at max_x, and the loop stops once
            // max_x has been handled; when min_x equals max_x, only one sample is taken.
            if (x2 + step <= max_x) x2 = x2 + step;
            else
            {
                if (x2 >= max_x) break;
                x2 = max_x;
            }
        }
    }

    public void paintPerfect(RenderContext context, RenderEngine engine, DrawPointTransformation transform)
    {
        BoundingBox target_bb = engine.getRenderBounds();

        /* our target region, where we draw the whole image (to avoid gaps between the tiles) */

        int target_pos_x = (int)Math.floor(target_bb.x);
        int target_pos_y = (int)Math.floor(target_bb.y);
        int target_width = (int)Math.ceil(target_bb.dx);
        int target_height = (int)Math.ceil(target_bb.dy);

        if (this.buffer == null || this.buffer.width != target_width || this.buffer.height != target_height)
            this.buffer = new BufferedRenderImage(target_width, target_height);
        if (this.scanline == null) this.scanline = new DoublePointBuffer();
        this.scanline.setSize(this.buffer.width);

        // Picks the zoom level whose full map width in pixels matches the view: log2(ppu * map
        // width / tile_width). Example: a Mercator map 2PI wide with 256-pixel tiles and ppu
        // 1024/(2PI) gives log2(4) = 2. The int cast truncates, so 2.7 becomes 2. The level is not
        // clamped to level_min or level_max here.
        double ppu = this.tile_loader.transformPPU(transform.readonly_ppu);
        double dlevel = Math.log(ppu / this.tile_loader.tile_width * (this.tile_loader.map_max_x - this.tile_loader.map_min_x)) / Math.log(2);
        int level = (int)dlevel;

        int tile_num_x = this.tile_loader.getTileNumX(level);
        int tile_num_y = this.tile_loader.getTileNumY(level);
        // Total pixel width and height of the whole map at this level, kept as long for the
        // position math below.
        long pixnum_x = this.tile_loader.tile_width * tile_num_x;
        long pixnum_y = this.tile_loader.tile_height * tile_num_y;

        for (int y = 0; y < this.buffer.height; y++)
        {
            /* First we fill our scanline, so that we only traverse once from the left to the right of
               each line. Because calculating the transformation is quite an expensive operation, we
               fill our scanline so that we only need to transform every 20th pixel and interpolate
               in between. */

            fillScanline(transform, target_pos_x, target_pos_x + target_width - 1, y);

            int index = y * this.buffer.width;
            for (int x = 0; x < this.buffer.width; x++)
            {
                /* for every pixel in out target rendering buffer, we lookup the corresponding pixel in the tiles image data */

                this.d1.x = this.scanline.x[x];
                this.d1.y = this.scanline.y[x];
                // Converts source coordinates to map units; a NaN or a failed conversion leaves
                // the pixel at 0.
                if (Double.isNaN(this.d1.x) || !this.tile_loader.transformPosition(this.d1))
                {this.buffer.data[index++] = 0; continue;}

                // Fractions of the map extent, with y measured down from map_max_y; anything
                // outside [0,1) is off the map.
                double scale_x = (this.d1.x - this.tile_loader.map_min_x) / (this.tile_loader.map_max_x - this.tile_loader.map_min_x);
                double scale_y = (this.d1.y - this.tile_loader.map_max_y) / (this.tile_loader.map_min_y - this.tile_loader.map_max_y);
                if (scale_x < 0 || scale_x >= 1 || scale_y < 0 || scale_y >= 1)
                {this.buffer.data[index++] = 0; continue;}

                // Example: 256-pixel tiles with 4 tiles across give pixnum 1024, so scale_x 0.3
                // becomes pixel 307, which is tile 1 at column 51.
                long full_pos_x = (long)(pixnum_x * scale_x);
                long full_pos_y = (long)(pixnum_y * scale_y);

                int tile_x = (int)(full_pos_x / this.tile_loader.tile_width);
                int tile_y = (int)(full_pos_y / this.tile_loader.tile_height);
                int pos_x = (int)(full_pos_x % this.tile_loader.tile_width);
                int pos_y = (int)(full_pos_y % this.tile_loader.tile_height);

                /* we have the tile and the position in the tile, it's time to get the tile image data */

                Tile tile = getTile(level, tile_x, tile_y);
                if (tile == null || tile.image == null)
                {this.buffer.data[index++] = 0; continue;}

                // Converted once per tile; the tile then keeps the buffered image, so later pixels
                // skip this step. If conversion fails, the second check writes 0.
                if (!(tile.image instanceof BufferedRenderImage))
                    tile.convertToBufferedRenderImage();
                if (!(tile.image instanceof BufferedRenderImage))
                {this.buffer.data[index++] = 0; continue;}

                BufferedRenderImage image = (BufferedRenderImage)tile.image;

                /* and now finally draw the pixel from the tile image into our target buffer */

                this.buffer.data[index++] = image.data[pos_y * this.tile_loader.tile_width + pos_x];
            }
        }

        // Flags the rewritten pixel data before the engine draws it.
        this.buffer.setModified();
        engine.renderImage(this.buffer, target_pos_x, target_pos_y);
    }

    public void clearMemory(DrawPointTransformation transform)
    {
        this.tile_loader.clearMemory(transform);
    }

    public void dispose()
    {
        this.tile_loader.dispose();
        super.dispose();
    }


    /**
     * A fetched tile: its level and grid address plus the image that loadTile stores.
     */
    class Tile
    {
        public int level = 0;
        public int x = 0;
        public int y = 0;
        public double min_lon = 0.0;
        public double min_lat = 0.0;
        public double max_lon = 0.0;
        public double max_lat = 0.0;

        RenderImage image = null;

        public Tile() {}

        public Tile(int level, int x, int y)
        {
            this.level = level;
            this.x = x;
            this.y = y;
        }

        public Tile(int level, int x, int y, RenderImage image)
        {
            this.level = level;
            this.x = x;
            this.y = y;
            this.image = image;
        }

        public void setImage(RenderImage image)
        {
            this.image = image;
        }

        /**
         * Waits for the image to finish loading, then swaps in a pixel copy. On any exception, the
         * stack trace is printed and the image is left as it was, so the caller's instanceof check
         * fails.
         */
        public void convertToBufferedRenderImage()
        {
            if (this.image instanceof BufferedRenderImage) return;
            try
            {
                this.image.waitForLoaded();
                int width = this.image.getWidth();
                int height = this.image.getHeight();
                this.image = new BufferedRenderImage(width, height, this.image.getPixels());
            }
            catch (Exception e) {e.printStackTrace();}
        }
    }


    /**
     * Spherical Mercator: x is longitude in radians and y is ln(tan(pi/4 + lat/2)). The map is the
     * square -PI..PI, tiles are 256 pixels, and the tile count doubles at each level.
     */
    abstract class MercatorLoader extends ImageTileLoader
    {
        public MercatorLoader(SDFNode node, StreamLocator locator) throws Exception
        {
            super();
            this.map_min_x = -Math.PI;
            this.map_min_y = -Math.PI;
            this.map_max_x = Math.PI;
            this.map_max_y = Math.PI;
            this.tile_width = 256;
            this.tile_height = 256;
            this.tile_num_base = 2;
        }

        public boolean transformPosition(DoublePoint p)
        {
            // Example: longitude 180 gives PI, and latitude 0 gives ln(tan(pi/4)) = 0.
            p.x = p.x * (Math.PI / 180);
            p.y = Math.PI / 4 + p.y * (Math.PI / 180) / 2;
            p.y = Math.log(Math.tan(p.y));
            return true;
        }

        public boolean inverseTransformPosition(DoublePoint p)
        {
            p.x = p.x * (180 / Math.PI);
            // Inverse of transformPosition: latitude = 2 * (atan(e^y) - pi/4), so y = 0 gives
            // latitude 0.
            p.y = Math.atan(Math.exp(p.y));
            p.y = (p.y - Math.PI / 4) * (180 / Math.PI) * 2;
            return true;
        }

        public boolean transformBoundingBox(BoundingBox bb)
        {
            double min_x = bb.x * (Math.PI / 180);
            double min_y = Math.PI / 4 + bb.y * (Math.PI / 180) / 2;
            // Near the poles, where tan would reach zero or infinity, the value is clamped to the
            // map edge -PI or PI.
            if (min_y < 1e-10) min_y = -Math.PI;
            else if (min_y > 1.5707963266948965) min_y = Math.PI;
            else min_y = Math.log(Math.tan(min_y));

            double max_x = (bb.x + bb.dx) * (Math.PI / 180);
            double max_y = Math.PI / 4 + (bb.y + bb.dy) * (Math.PI / 180) / 2;
            if (max_y < 1e-10) max_y = -Math.PI;
            else if (max_y > 1.5707963266948965) max_y = Math.PI;
            else max_y = Math.log(Math.tan(max_y));

            bb.x = min_x; bb.y = min_y;
            bb.dx = max_x - min_x;
            bb.dy = max_y - min_y;
            return true;
        }

        /**
         * Turns pixels per degree into pixels per radian so it matches the map units.
         */
        double transformPPU(double ppu)
        {
            return (180 / Math.PI) * ppu;
        }
    }


    /**
     * Levels 0 to 18 with rows counted from the top, which matches the layer's own y direction.
     */
    class OSMLoader extends MercatorLoader
    {
        public OSMLoader(SDFNode node, StreamLocator locator) throws Exception
        {
            super(node, locator);
            this.level_min = 0;
            this.level_max = 18;
        }

        String getTileURL(int level, int x, int y)
        {
            return "http://tile.openstreetmap.org/" + level + "/" + x + "/" + y + ".png";
        }
    }


    /**
     * Geographic grid from -180..180 by -90..90: 160 by 80 tiles of 512 pixels at level zero,
     * doubling up to level 4.
     */
    class WorldWindLoader extends ImageTileLoader
    {
        public WorldWindLoader(SDFNode node, StreamLocator locator) throws Exception
        {
            super();
            this.levelzero_tile_num_x = 160;
            this.levelzero_tile_num_y = 80;
            this.map_min_x = -180.0;
            this.map_min_y = -90.0;
            this.map_max_x = 180.0;
            this.map_max_y = 90.0;
            this.level_min = 0;
            this.level_max = 4;
            this.tile_width = 512;
            this.tile_height = 512;
            this.tile_num_base = 2;
        }

        String getTileURL(int level, int x, int y)
        {
            int tile_num_y = getTileNumY(level);
            // The row number is flipped before it goes into the URL: with 80 rows, y 0 becomes 79.
            return "http://worldwind25.arc.nasa.gov/tile/tile.aspx?T=105&L=" + level + "&X=" + x + "&Y=" + (tile_num_y - y - 1);
        }
    }


    /**
     * Map transforms default to identity. Each method that takes a transform turns the transform's
     * source bounds and ppu into map units, then calls the TileLoader overload.
     */
    abstract class ImageTileLoader extends TileLoader
    {
        boolean transformPosition(DoublePoint p) {return true;}
        boolean inverseTransformPosition(DoublePoint p) {return true;}
        boolean transformBoundingBox(BoundingBox bb) {return true;}
        double transformPPU(double ppu) {return ppu;}


        public void clearMemory(DrawPointTransformation transform)
        {
            // A null transform clears all cached tiles instead of one region.
            if (transform != null)
            {
                BoundingBox bounds = new BoundingBox();
                transform.getSourceBoundingBoxes().getBoundingBox(bounds);
                tile_loader.transformBoundingBox(bounds);
                double ppu = tile_loader.transformPPU(transform.readonly_ppu);

                clearMemory(bounds, ppu);
            }
            else clearMemory();
        }

        public void load(DrawPointTransformation transform) throws Exception
        {
            BoundingBox source_bounds = new BoundingBox();
            transform.getSourceBoundingBoxes().getBoundingBox(source_bounds);
            tile_loader.transformBoundingBox(source_bounds);

            double ppu = tile_loader.transformPPU(transform.readonly_ppu);

            load(source_bounds, ppu);
        }

        public void requestLoad(DrawPointTransformation transform)
        {
            BoundingBox source_bounds = new BoundingBox();
            transform.getSourceBoundingBoxes().getBoundingBox(source_bounds);
            tile_loader.transformBoundingBox(source_bounds);

            double ppu = tile_loader.transformPPU(transform.readonly_ppu);

            requestLoad(source_bounds, ppu);
        }

        public TileCoordEnumerator getTileCoordEnumerator(DrawPointTransformation transform)
        {
            BoundingBox bounds = new BoundingBox();
            transform.getSourceBoundingBoxes().getBoundingBox(bounds);
            tile_loader.transformBoundingBox(bounds);

            double ppu = tile_loader.transformPPU(transform.readonly_ppu);

            return getTileCoordEnumerator(bounds, ppu);
        }

        protected void loadTileIntoDatabase(int level, int x, int y) throws Exception
        {
            super.loadTileIntoDatabase(level, x, y);
            // Fires a layer change after each tile is stored.
            fireMapLayerChanged();
        }

        protected Object loadTile(int level, int x, int y) throws Exception
        {
            String url = getTileURL(level, x, y);
            RenderImage image = StreetMapLayerTiles.this.locator.getImage(url);
            // A null image becomes an exception, and the wait makes the returned tile's pixels
            // available to callers.
            if (image == null) throw new Exception("could not load image from url " + url);
            image.waitForLoaded();
            return new Tile(level, x, y, image);
        }

        abstract String getTileURL(int level, int x, int y);
    }


    /**
     * Fetches a JSON array of map descriptions from the server at url + "/-2" and picks the entry
     * whose Name matches mapName. That entry's bounds and zoom range configure the loader, and
     * tiles are then addressed by their index.
     */
    class MosaicLoader extends ImageTileLoader
    {
        String url = null;

        public MosaicLoader(SDFNode node, StreamLocator locator) throws Exception
        {
            super();
            this.url = node.getString("mosaicServer");

            String map_name = node.getString("mapName");
            String config = null;
            URLConnection conn;
            JSONArray json_array;

            // Blocking network read inside the constructor; the stream is closed even if reading
            // fails.
            conn = new URL(this.url + "/" + -2).openConnection();
            InputStream in = conn.getInputStream();
            try
            {
                config = Utils.streamToString(in);
            }
            finally
            {
                in.close();
            }
            json_array = new JSONArray(config);

            JSONObject obj = null;
            JSONObject tmp;
            for (int index = 0; index < json_array.length(); index++)
            {
                tmp = json_array.getJSONObject(index);
                if (tmp.getString("Name").equals(map_name))
                {obj = tmp; break;}
            }
            // An unmatched name is reported through the node.
            if (obj == null) node.throwException("Unknown map name '" + map_name + "'");

            // The entry's BaseURL is appended to the server address, and tile indices are appended
            // after that.
            this.url += obj.getString("BaseURL");
            this.map_min_x = obj.getDouble("LongitudeMin");
            this.map_min_y = obj.getDouble("LatitudeMin");
            this.map_max_x = obj.getDouble("LongitudeMax");
            this.map_max_y = obj.getDouble("LatitudeMax");
            this.level_min = obj.getInt("MinZoom");
            this.level_max = obj.getInt("MaxZoom");
            this.tile_width = 256;
            this.tile_height = 256;
            this.tile_num_base = 2;
        }

        String getTileURL(int level, int x, int y)
        {
            long index = getTileIndex(level, x, y);
            return this.url + "/" + index;
        }
    }


    /**
     * Fills a URL template with the placeholders tileX, tileY, tileLevel, minX, minY, maxX and
     * maxY.
     */
    class GenericLoader extends ImageTileLoader
    {
        StringTemplate url_pattern = null;
        boolean revert_y = false;
        /**
         * A single map reused by every call, so each call overwrites the previous values.
         */
        Hashtable params = new Hashtable();

        public GenericLoader(SDFNode node, StreamLocator locator) throws Exception
        {
            super();
            this.url_pattern = new StringTemplate(node.getString("urlPattern"));
            this.tile_num_base = 2;
            this.levelzero_tile_num_x = node.getInteger("levelZeroTileNumX", 1);
            this.levelzero_tile_num_y = node.getInteger("levelZeroTileNumY", 1);
            this.tile_width = node.getInteger("tileWidth", 256);
            this.tile_height = node.getInteger("tileHeight", 256);
            this.level_min = node.getInteger("minLevel", 0);
            this.level_max = node.getInteger("maxLevel", 31);
            this.map_min_x = node.getDouble("mapMinX");
            this.map_min_y = node.getDouble("mapMinY");
            this.map_max_x = node.getDouble("mapMaxX");
            this.map_max_y = node.getDouble("mapMaxY");
            this.revert_y = node.getBoolean("revertY", false);
        }

        String getTileURL(int level, int x, int y)
        {
            int tile_num_x = getTileNumX(level);
            int tile_num_y = getTileNumY(level);

            // With revertY set, rows are flipped before both the placeholders and the bounds are
            // computed.
            if (this.revert_y) y = tile_num_y - y - 1;

            this.params.put("tileX", Integer.toString(x));
            this.params.put("tileY", Integer.toString(y));
            this.params.put("tileLevel", Integer.toString(level));

            // Tile bounds found by linear interpolation across the map. Example: map x 0..100 with
            // 4 tiles, x=1 gives minX 25 and maxX 50. The y bounds start at map_min_y for row 0.
            double min_x = (this.map_min_x * (tile_num_x - x) + this.map_max_x * x) / tile_num_x;
            double min_y = (this.map_min_y * (tile_num_y - y) + this.map_max_y * y) / tile_num_y;
            double max_x = (this.map_min_x * (tile_num_x - x - 1) + this.map_max_x * (x + 1)) / tile_num_x;
            double max_y = (this.map_min_y * (tile_num_y - y - 1) + this.map_max_y * (y + 1)) / tile_num_y;

            this.params.put("minX", Double.toString(min_x));
            this.params.put("minY", Double.toString(min_y));
            this.params.put("maxX", Double.toString(max_x));
            this.params.put("maxY", Double.toString(max_y));

            return this.url_pattern.apply(this.params);
        }
    }
}
