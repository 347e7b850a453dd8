/*
 * Fills feature shapes with the terrain buffer instead of drawing it as one image, using a Java2D
 * TexturePaint anchored at (0,0) with one tile the size of the buffer. The buffer's int array is
 * wrapped as the backing data of a BufferedImage, which is cached in buffer.peer, so later pixel
 * writes in fillTerrainBuffer show up without a rebuild. Each feature shape is transformed into
 * screen geometry and then filled and outlined with that paint. Engines other than
 * RenderEngineGraphics2D draw nothing here.
 */
package com.galrodor.map.geomap.layout.street.terrain;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.awt.RenderEngineGraphics2D;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.TexturePaint;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;

/**
 * Terrain map layer painted by AWT graphics, as texture into Graphics2D
 * and rendered by polygon calculation.
 */
public class StreetMapLayerTerrainAWT extends StreetMapLayerTerrain {
		protected void paintFeatures (RenderContext context, RenderEngine engine, DrawPointTransformation transform) {
        if (engine instanceof RenderEngineGraphics2D) {
            setupRenderEngine(context, engine);

            BufferedImage image;
            // The sample model takes its masks from the default RGB color model, so the ints are
            // read as ARGB, matching the color_map entries.
            if (buffer.peer == null) {
                DirectColorModel color_model = (DirectColorModel)ColorModel.getRGBdefault();
                DataBufferInt image_buffer = new DataBufferInt(buffer.data, buffer.width * buffer.height);
                SampleModel sample_model = new SinglePixelPackedSampleModel(DataBuffer.TYPE_INT, buffer.width, buffer.height, color_model.getMasks());
                WritableRaster raster = Raster.createWritableRaster(sample_model, image_buffer, new Point(0, 0));
                image = new BufferedImage(ColorModel.getRGBdefault(), raster, false, null);
                buffer.peer = image;
            }
            else 
                image = (BufferedImage)buffer.peer;

            Graphics2D g2d = ((RenderEngineGraphics2D)engine).getGraphics2D();
            Paint previous_paint = g2d.getPaint();
            Rectangle2D rect_2d = new Rectangle2D.Float(0, 0, buffer.width, buffer.height);
            g2d.setPaint(new TexturePaint(image, rect_2d));

            engine.setPolylineWidth(1.0);

            // The feature_database lock is held while the features list is read; _geometry1 is
            // reused for every shape.
            synchronized(feature_database) {
                transform.setDrawPrecision(draw_precision);

                for (int i = 0; i < features.size; i++) {
                    Feature feature = (Feature)features.obj[i];
                    transform.transformShape(feature.shape, _geometry1);

                    engine.renderGeometry(_geometry1);
                    engine.renderGeometryOutline(_geometry1);
                }
            }

            // Restores the previous paint so the texture does not leak into later drawing.
            g2d.setPaint(previous_paint);
        }
    }
}
