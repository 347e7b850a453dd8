/*
 * Renders terrain as an ARGB pixel buffer drawn from an elevation database. Each buffer pixel is
 * mapped back to source coordinates, and its height code picks a color from a 65536-entry table.
 * When shading is on, its gradient code then picks a brightness from a second 65536-entry table
 * that darkens the color. setElevation subscribes the layer to database events so that loading
 * triggers repaints, and load, requestLoad and clearMemory pass the visible source bounds on to
 * the database. paint builds both tables lazily, which needs an elevation database set first. It
 * then fills the buffer and either draws it, scaled by bufferScale, or passes it to paintFeatures,
 * and it can add slope arrows on top.
 */
package com.galrodor.map.geomap.layout.street.terrain;

import com.galrodor.map.geomap.feature.FeatureSelector;
import com.galrodor.map.geomap.feature.loader.FeatureLoadRequest;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.DoublePointBuffer;
import com.galrodor.map.geomap.geo.PerspectiveMatrix;
import com.galrodor.map.geomap.layout.street.StreetMapLayerElevation;
import com.galrodor.map.geomap.layout.street.StreetMapLayerFeature;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.render.BufferedRenderImage;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.terrain.ElevationDatabase;
import com.galrodor.map.geomap.terrain.ElevationDatabaseEvent;
import com.galrodor.map.geomap.terrain.ElevationDatabaseListener;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

public class StreetMapLayerTerrain extends StreetMapLayerFeature
                                          implements StreetMapLayerElevation,
                                                     ElevationDatabaseListener {
        /**
         * Heights from getRealHeight are multiplied by EARTH_RADIUS·π/180, about 113446 per unit,
         * before they are colored.
         */
        static final double EARTH_RADIUS = 6500000.0;

        BufferedRenderImage buffer = null;
        ElevationDatabase elevation = null;
        boolean shading = true;
        double lx = 1.0;
        double ly = 0.0;
        double lz = 0.0;
        GradientColorFunction base_color_func = null;
        ContourColorFunction contour_color_func = null;
        /**
         * Both tables are indexed by a short code plus 32768. color_map holds ARGB colors, with
         * index 0 (code Short.MIN_VALUE) forced to 0, which is transparent. shade_map holds
         * brightness factors from 1 to 256.
         */
        int[] color_map = null;
        int[] shade_map = null;
        DoublePointBuffer sample_buffer = new DoublePointBuffer();
        DoublePointBuffer arrow_buffer = null;
        double contour_min_ppu = 0.0;
        double sub_contour_min_ppu = 0.0;
        RenderColor[] arrow_colors = null;
        int arrow_dist = 40;
        int arrow_length = 15;
        double arrow_min_ppu = 0.0;

        protected double load_precision = 1.0;
        protected double draw_precision = 1.0;
        protected double draw_min_bb = 1.0;

        protected DoubleGeometry _geometry1 = new DoubleGeometry();

        /**
         * If true, every TYPE_MODIFIED event repaints the layer; if false, the layer repaints only
         * on TYPE_FINISHED_LOADING.
         */
        boolean incompleteRepaint = true;
        
        /**
         * Each buffer pixel covers bufferScale screen pixels in each direction, so values above 1
         * trade detail for speed; matrix is allocated only when this is not 1.
         */
        double bufferScale = 1.0;
        PerspectiveMatrix matrix = null;

        public StreetMapLayerTerrain ()
        {
            // init calls init on this object, so it must exist before init runs.
            base_color_func = new GradientColorFunction();
            arrow_buffer = new DoublePointBuffer(4);
            arrow_buffer.setSize(4);
        }

        public void init (SDFNode props, StreamLocator locator)
          throws Exception {
            super.init(props, locator);
            draw_precision = props.getDouble("drawPrecision", 1.0);
            load_precision = props.getDouble("loadPrecision", 1.0);
            draw_min_bb = props.getDouble("minWidth", 1.0);

            lx = props.getDouble("lightX", 1.0);
            ly = props.getDouble("lightY", 1.0);
            lz = props.getDouble("lightZ", 1.0);
            // The light vector is normalized so that the dot product in initShadeMap is a cosine.
            // The defaults (1,1,1) give each component 1/√3 ≈ 0.577, and a zero vector is
            // rejected.
            double length = Math.sqrt(lx*lx + ly*ly + lz*lz);
            if (length == 0.0)
                props.throwException("invalid light direction");

            lx /= length; ly /= length; lz /= length;

            String color_func_str = props.getString("colorFunction", null);
            base_color_func.init(color_func_str);
            shading = props.getBoolean("enableShading", true);

            // Contours are set up only for a positive contourDistance; otherwise
            // contour_color_func stays null, and initColorMap and fillTerrainBuffer fall back to
            // the base function.
            float contour_distance = props.getFloat("contourDistance", 0f);
            if (contour_distance > 0.0) {
                float contour_weight = props.getFloat("contourWeight", 0.2f);
                float sub_contour_distance = props.getFloat("subContourDistance", 0f);
                float sub_contour_weight = props.getFloat("subContourWeight", 0f);

                contour_color_func = new ContourColorFunction(base_color_func);
                contour_color_func.setParameter(contour_distance, contour_weight,
                                                sub_contour_distance, sub_contour_weight);
                contour_min_ppu = props.getDouble("contourMinPPU", 0.0);
                sub_contour_min_ppu = props.getDouble("subContourMinPPU", 0.0);
            }
            else
                contour_color_func = null;

            // With the default Double.MAX_VALUE, paint's arrow check fails for any finite ppu
            // below it, so arrows appear only when arrowMinPPU is configured.
            arrow_min_ppu = props.getDouble("arrowMinPPU", Double.MAX_VALUE);
            arrow_dist = props.getInteger("arrowDist", 40);
            arrow_length = props.getInteger("arrowLength", 15);

            incompleteRepaint = props.getBoolean("incompleteRepaint", true);
            
            bufferScale = props.getDouble("bufferScale", 1.0);
            if (bufferScale != 1.0)
                matrix = new PerspectiveMatrix();
        }

        /**
         * Unregisters from the old database before registering with the new one, so events from a
         * replaced database no longer reach this layer; passing null only detaches.
         */
        public void setElevation (ElevationDatabase elevation) {
            if (this.elevation != null)
                this.elevation.removeElevationDatabaseListener(this);
            this.elevation = elevation;
            if (this.elevation != null)
                this.elevation.addElevationDatabaseListener(this);
        }

        protected void adjustFeatureSelector (DrawPointTransformation transform, FeatureSelector selector) {
            super.adjustFeatureSelector(transform, selector);

            // Converts minWidth from screen pixels to source units, e.g. minWidth 1 at detail_ppu
            // 4 gives 0.25; a higher drawPrecision lowers the requested precision.
            double min_bb = draw_min_bb / transform.detail_ppu;
            double draw_ppu = transform.quality_ppu / draw_precision;

            selector.min_bb_height = min_bb;
            selector.min_bb_width = min_bb;
            selector.precision = draw_ppu;
        }

        protected void adjustFeatureLoadRequest (DrawPointTransformation transform, FeatureLoadRequest request) {
            super.adjustFeatureLoadRequest(transform, request);

            request.precision = transform.quality_ppu / load_precision;
        }

        /**
         * The union of the source bounding boxes is loaded at ppu / bufferScale, because the
         * buffer samples once per bufferScale screen pixels; for example, ppu 10 with scale 2
         * loads at 5.
         */
        public void load (DrawPointTransformation transform)
                    throws Exception {
            if (elevation != null) {
                BoundingBox sourceBounds = new BoundingBox();
                transform.getSourceBoundingBoxes().getBoundingBox(sourceBounds);
                elevation.load(sourceBounds, transform.readonly_ppu / bufferScale);
            }
        }

        public void requestLoad (DrawPointTransformation transform) {
            if (elevation != null) {
                BoundingBox sourceBounds = new BoundingBox();
                transform.getSourceBoundingBoxes().getBoundingBox(sourceBounds);
                elevation.requestLoad(sourceBounds, transform.readonly_ppu / bufferScale);
            }
        }

        public void abortLoad () {
            if (elevation != null)
                elevation.abortLoad();
        }

        public void handleElevationDatabaseEvent (ElevationDatabaseEvent event) {
            // && binds tighter than ||, so exactly one event type triggers a repaint, depending on
            // incompleteRepaint; all other event types are ignored.
            if (incompleteRepaint && event.type == ElevationDatabaseEvent.TYPE_MODIFIED ||
                !incompleteRepaint && event.type == ElevationDatabaseEvent.TYPE_FINISHED_LOADING)
                fireMapLayerChanged();
        }

        public void clearMemory (DrawPointTransformation transform) {
            super.clearMemory(transform);
            if (elevation != null) {
                // A null transform clears all elevation memory; otherwise only the visible region
                // at the buffer's sampling resolution is cleared.
                if (transform == null)
                    elevation.clearMemory();
                else {
                    BoundingBox sourceBounds = new BoundingBox();
                    transform.getSourceBoundingBoxes().getBoundingBox(sourceBounds);
                    elevation.clearMemory(sourceBounds, transform.readonly_ppu / bufferScale);
                }
            }
        }

        /**
         * Table index i stands for the short code i − 32768, so index 32768 is code 0. The table
         * must be rebuilt whenever the contour state changes, as fillTerrainBuffer does.
         */
        protected void initColorMap () {
            RenderColor color = new RenderColor();
            color_map = new int[65536];
            double height_fac = EARTH_RADIUS / 180.0 * Math.PI;
            for (int i = 0; i < 65536; i++) {
                double height = elevation.getRealHeight((short)(i -  32768)) * height_fac;
                if (contour_color_func != null)
                    contour_color_func.getColor((float)height, color);
                else
                    base_color_func.getColor((float)height, color);
                color_map[i] = color.getARGB();
            }
            color_map[0] = 0;  // eliminate NODATA values
        }

        /**
         * The surface normal for gradient (gx, gy) is (−gx, −gy, 1), and its cosine with the unit
         * light vector is clamped to [0, 1]. Storing it as 1..256 lets a channel be multiplied and
         * shifted right by 8. Full light keeps 255 (255·256 >>> 8), while no light gives channel·1
         * >>> 8 = 0. Flat ground under the default light gives 0.577 → (int)147.2 + 1 = 148.
         */
        protected void initShadeMap () {
            shade_map = new int[65536];
            for (int i = 0; i < 65536; i++) {
                short value = (short)(i - 32768);
                double grad_x = elevation.getRealGradientX(value);
                double grad_y = elevation.getRealGradientY(value);

                double nx = -grad_x;
                double ny = -grad_y;
                double nz = 1.0;

                double length3 = Math.sqrt(nx*nx + ny*ny + nz*nz);
                double dir_scal = (nx*lx + ny*ly + nz*lz) / length3;
                if (dir_scal < 0.0)
                    dir_scal = 0.0;
                double scal = dir_scal;
                if (scal > 1.0)
                    scal = 1.0;
                shade_map[i] = (int)(255 * scal) + 1;
            }
        }

        /**
         * After the normal is normalized, its horizontal length is the sine of the slope angle.
         * Below 0.1 a green dot is drawn. Otherwise the dot is yellow below 0.3, orange below 0.5
         * and red above that, and a line of arrow_length points along the horizontal normal, the
         * downhill direction. For example, gradient (1,0) gives 0.707, so the arrow is red and
         * points toward −x. The y component is subtracted, which flips the source y axis.
         */
        public void renderArrow (RenderEngine engine, double pos_x, double pos_y, double grad_x, double grad_y) {
            double nx = -grad_x;
            double ny = -grad_y;
            double nz = 1.0;

            double length = Math.sqrt(nx*nx + ny*ny + nz*nz);
            nx /= length;
            ny /= length;
            length = Math.sqrt(nx*nx + ny*ny);

            if (arrow_colors == null) {
                arrow_colors = new RenderColor[4];
                arrow_colors[0] = new RenderColor(0f, 0.8f, 0f);
                arrow_colors[1] = new RenderColor(0.9f, 0.9f, 0f);
                arrow_colors[2] = new RenderColor(0.8f, 0.4f, 0f);
                arrow_colors[3] = new RenderColor(0.8f, 0f, 0f);
            }

            if (length < 0.1) { // nearly horizontal; no trend arrow rendered
                engine.setColor(arrow_colors[0]);

                engine.renderFilledEllipse(pos_x - 3, pos_y - 3, 6, 6);
            }
            else { // (length >= 0.1) trend arrow rendered
                nx /= length; ny /= length; // normalize direction vector once more

                int color_index;
                if (length < 0.3)
                    color_index = 1;
                else if (length < 0.5)
                    color_index = 2;
                else
                    color_index = 3;
                length = arrow_length;

                engine.setColor(arrow_colors[color_index]);

                engine.renderFilledEllipse(pos_x - 3, pos_y - 3, 6, 6);

                engine.setPolylineWidth(1.0);
                engine.renderLine(pos_x, pos_y, pos_x + nx*length, pos_y - ny*length);
            }
        }

        public void paint (RenderContext context, RenderEngine engine, DrawPointTransformation transform) {
          if (elevation != null) {
            if (color_map == null)
                initColorMap();

            if (shade_map == null)
                initShadeMap();

            // During fast rendering nothing is painted unless high_quality_at_motion is set. With
            // feature selectors, painting also needs at least one loaded feature.
            if (high_quality_at_motion || !context.isFastRendering()) { // e.g. not scrolling anymore
                if (feature_selectors.length <= 0 || features.size != 0) {
                    fillTerrainBuffer(context, engine, transform);

                    if (feature_selectors.length == 0) {
                        // The scale is premultiplied by the engine's current matrix so that the
                        // smaller buffer is stretched back to screen size; the old matrix is
                        // restored afterwards.
                        if (bufferScale != 1.0) {
                            matrix.setToIdentity();
                            matrix.scale(bufferScale, bufferScale);
                            PerspectiveMatrix old_matrix = engine.getMatrix();
                            if (old_matrix != null)
                                matrix.preMultiply(old_matrix);
                            engine.setMatrix(matrix);
                            engine.renderImage(buffer, 0.0, 0.0);
                            engine.setMatrix(old_matrix);
                        }
                        else
                            engine.renderImage(buffer, 0.0, 0.0);
                    }
                    else
                        paintFeatures(context, engine, transform);

                    // Arrows are never drawn during fast rendering, even with
                    // high_quality_at_motion.
                    if (transform.readonly_ppu >= arrow_min_ppu && !context.isFastRendering())
                        paintArrows(context, engine, transform);
                }
            }
          }
        }

        protected void fillTerrainBuffer (RenderContext context, RenderEngine engine, DrawPointTransformation transform) {
          // Contour lines switch on above their ppu thresholds. The 65536-entry color map is
          // rebuilt only when that state changes.
          if (contour_color_func != null) { // init color map to draw contours
              double ppu = transform.readonly_ppu;

              boolean with_contour;
              if (ppu > contour_min_ppu)
                  with_contour = true;
              else
                  with_contour = false;

              boolean with_sub_contour;
              if (ppu > sub_contour_min_ppu)
                  with_sub_contour = true;
              else
                  with_sub_contour = false;

              if (with_contour != contour_color_func.isContourEnabled() ||
                  with_sub_contour != contour_color_func.isSubContourEnabled()) {
                  contour_color_func.enableContour(with_contour);
                  contour_color_func.enableSubContour(with_sub_contour);
                  initColorMap(); // init color map with [new] contour
              }
          }

          // The buffer size is the screen size divided by bufferScale, rounded up; for example,
          // 801×600 at scale 2 gives 401×300. The buffer is reallocated only when this size
          // changes.
          BoundingBox target_bb = engine.getRenderBounds();
          int target_pos_x = (int)Math.floor(target_bb.x);
          int target_pos_y = (int)Math.floor(target_bb.y);
          int target_width = (int)Math.ceil(target_bb.dx / bufferScale);
          int target_height = (int)Math.ceil(target_bb.dy / bufferScale);

          if (buffer == null || buffer.width != target_width || buffer.height != target_height)
              buffer = new BufferedRenderImage(target_width, target_height);

          // This uses the same reduced resolution that load and requestLoad pass to the database.
          elevation.setPrecision(transform.readonly_ppu / bufferScale);

          sample_buffer.setSize(buffer.width);
          short[] height_field = new short[buffer.width];
          short[] grad_field = new short[buffer.width];
          for (int y = 0; y < buffer.height; y++) {
              int x;

              // Each buffer pixel samples the top-left screen point of its bufferScale-sized cell.
              for (x = 0; x < buffer.width; x++) {
                  sample_buffer.x[x] = target_pos_x + x * bufferScale;
                  sample_buffer.y[x] = target_pos_y + y * bufferScale;
              }

              // The row's screen points are converted in place to source coordinates, which both
              // height and gradient lookups then use.
              transform.inverseTransformPoints(sample_buffer);
              elevation.getHeightField(sample_buffer, height_field);

              int index = y * buffer.width;
              for (x = 0; x < buffer.width; x++) {
                  // Subtracting Short.MIN_VALUE maps codes −32768..32767 to table indices
                  // 0..65535.
                  int col_index = height_field[x] - Short.MIN_VALUE;

                  int color = color_map[col_index];
                  buffer.data[index++] = color;
              }

              if (shading) {
                  elevation.getGradientField(sample_buffer, grad_field);

                  int pixel_index = y * buffer.width;
                  for (x = 0; x < buffer.width; x++) {
                      // NODATA pixels are skipped so that they keep their transparent color.
                      if (height_field[x] != Short.MIN_VALUE) {
                          int shade_index = grad_field[x] - Short.MIN_VALUE;
                          int shade = shade_map[shade_index];
                          int color = buffer.data[pixel_index];
                          // Each channel is scaled by shade/256 and alpha is set to opaque; for
                          // example, red 200 with shade 148 gives 29600 >>> 8 = 115. The masks
                          // drop bits that the shift moves down from one channel into the next.
                          color = (((color & 0xFF) * shade) >>> 8 |
                                    (((color & 0xFF00) * shade) >>> 8) & 0xFF00 |
                                    (((color & 0xFF0000) * shade) >>> 8) & 0xFF0000 |
                                    0xFF000000);
                          buffer.data[pixel_index++] = color;
                      }
                      else
                          pixel_index++;
                  }
              }
          }

          buffer.setModified();
        }

        /**
         * Empty here; StreetMapLayerTerrainAWT overrides it to draw the buffer through the feature
         * shapes.
         */
        protected void paintFeatures  (RenderContext context, RenderEngine engine, DrawPointTransformation transform) {
        }

        protected void paintBuffer  (RenderContext context, RenderEngine engine, DrawPointTransformation transform) {
            engine.renderImage(buffer, 0.0, 0.0);
        }

        /**
         * The grid offset is the screen position of the source origin modulo arrow_dist, so arrows
         * stay fixed to the map while panning. For example, an origin at x = −95 with spacing 40
         * gives offset 25 and columns −15, 25, 65, and so on. The loops run one spacing past each
         * edge. After getGradient, p holds the gradient instead of a position.
         */
        protected void paintArrows  (RenderContext context, RenderEngine engine, DrawPointTransformation transform) {
            DoublePoint p = new DoublePoint(0, 0);
            transform.transform(p);
            int offset_x = (int)((p.x / arrow_dist - Math.floor(p.x / arrow_dist)) * arrow_dist);
            int offset_y = (int)((p.y / arrow_dist - Math.floor(p.y / arrow_dist)) * arrow_dist);

            for (int x = -arrow_dist + offset_x; x < buffer.width * bufferScale + arrow_dist; x += arrow_dist)
                for (int y = -arrow_dist + offset_y; y < buffer.height * bufferScale + arrow_dist; y += arrow_dist) {
                    p.x = x;
                    p.y = y;
                    transform.inverseTransform(p);

                    elevation.getGradient(p);
                    renderArrow(engine, x, y, p.x, p.y);
                }
        }

        public void dispose () {
            // Detaches the database listener before the superclass releases its own resources.
            setElevation(null);

            super.dispose();
        }
}
