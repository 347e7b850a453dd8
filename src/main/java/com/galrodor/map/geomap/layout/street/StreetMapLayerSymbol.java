/*
 * Draws point features as map symbols and can also turn them into labels, label constraints and
 * clickable hit zones. Each pass over the features loads the feature's style into the shared
 * symbol_style field, then getSymbolPosition projects its first shape point into tmp_p using the
 * scratch geometry tmpGeometry1, which each caller allocates before its loop and recycles after
 * it. preparePaint resets the hit zones and painted features. paintSymbols fills the hit zones
 * when symbols are drawn directly, while createLabels fills paintedFeatures when symbols are
 * labels, and getFeatureAt searches those features in that mode. The shared scratch fields are
 * used only while the feature_database lock is held.
 */
package com.galrodor.map.geomap.layout.street;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureEnumeration;
import com.galrodor.map.geomap.feature.FeatureSelector;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.PerspectiveMatrix;
import com.galrodor.map.geomap.layout.labeling.Label;
import com.galrodor.map.geomap.layout.labeling.LabelConstraint;
import com.galrodor.map.geomap.layout.labeling.LabelGenerator;
import com.galrodor.map.geomap.layout.labeling.LabelGeneratorMap;
import com.galrodor.map.geomap.layout.labeling.LabelMatcher;
import com.galrodor.map.geomap.layout.labeling.LabelTag;
import com.galrodor.map.geomap.layout.street.style.SymbolStyle;
import com.galrodor.map.geomap.layout.street.style.SymbolStyleMatcher;
import com.galrodor.map.geomap.layout.street.style.SymbolStyleTemplate;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.util.StringTemplate;
import com.galrodor.map.geomap.util.buffer.ObjectBuffer;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Street Map Symbol Layer.
 */
public class StreetMapLayerSymbol extends StreetMapLayerFeature
{
   /**
    * Reused for every feature: getSymbolStyle overwrites it, then getSymbolPosition,
    * createSymbolLabel and createTextLabel read that feature's painter, scale and rotation from
    * it.
    */
   SymbolStyle symbol_style = new SymbolStyle();
   SymbolStyleMatcher symbol_style_matcher = new SymbolStyleMatcher();
   /**
    * Set from the hitString setting; while null, paintSymbols records no hit zones.
    */
   StringTemplate hit_string_template = null;
   /**
    * Hit zones from the latest paintSymbols pass, handed out by addHitZones.
    */
   Vector cur_hit_zones = new Vector();
   /**
    * Features whose symbol label was added in createLabels; in symbols-as-labels mode getFeatureAt
    * searches only these.
    */
   ObjectBuffer paintedFeatures = new ObjectBuffer();

   /**
    * When true, paintSymbols draws nothing and the symbols are placed as labels by createLabels.
    */
   boolean symbols_as_labels = false;
   /**
    * Stays null unless symbolsAsLabels is set with a positive symbolDistance.
    */
   LabelTag labelTag = null;

   boolean symbols_ = false;
   boolean prevent_label_overflow = false;
   boolean allow_unlabeled_symbols = false;
   boolean shift_border_symbols = false;

   DoublePoint tmp_p = new DoublePoint();
   BoundingBox tmp_bb = new BoundingBox();
   /**
    * Scratch geometries, allocated and recycled inside each feature loop and null outside it.
    */
   DoubleGeometry tmpGeometry1 = null;
   DoubleGeometry tmpGeometry2 = null;

   ObjectBuffer labeled_features = null;

   /**
    * Extra distance allowed by isInside when getFeatureAt tests a point against a symbol.
    */
   double hitTolerance = 0;

   public StreetMapLayerSymbol()
   {
   }

   public void clearMemory(DrawPointTransformation transform)
   {
      // Drops the recorded hit zones by giving the layer a fresh vector.
      cur_hit_zones = new Vector();
   }

   public void init(SDFNode layer_config, StreamLocator locator) throws Exception
   {
      super.init(layer_config, locator);
      // determine symbol style matching
      SymbolStyleMatcher symbol_style_matcher = new SymbolStyleMatcher();
      symbol_style_matcher.init(layer_config, locator);
      setSymbolStyleMatcher(symbol_style_matcher);

      String hit_str = layer_config.getString("hitString", null);
      if (hit_str != null)
      {
         hit_string_template = new StringTemplate(hit_str);
         // Each parameter named in the hit string is registered as a property to load, so the
         // feature properties later passed to apply contain it.
         Enumeration param_names = hit_string_template.getParameterNames();
         while (param_names.hasMoreElements())
            addPropertyToLoad((String)param_names.nextElement());
      }

      prevent_label_overflow = layer_config.getBoolean("preventLabelOverflow", true);

      symbols_as_labels = layer_config.getBoolean("symbolsAsLabels", false);
      allow_unlabeled_symbols = layer_config.getBoolean("allowUnlabeledSymbols", false);
      if (symbols_as_labels)
      {
         double symbolDistance = layer_config.getDouble("symbolDistance", 0d);
         // A zero or negative distance leaves labelTag null, so symbol labels are created without
         // a tag.
         if (symbolDistance > 0)
         {
            labelTag = new LabelTag();
            labelTag.init(0d, symbolDistance, 0d);
         }
      }

      shift_border_symbols = layer_config.getBoolean("shiftBorderSymbols", true);
      hitTolerance = layer_config.getDouble("hitTolerance", 0);
   }

   public void initLabeling(SDFNode layer_config, LabelGeneratorMap label_generator_map) throws Exception
   {
      super.initLabeling(layer_config, label_generator_map);
   }

   public void dispose()
   {
      // Detaches this layer as the matcher's listener before the superclass disposes.
      symbol_style_matcher.setResourcesLoadedListener(null);
      super.dispose();
   }

   public void setSymbolStyleMatcher(SymbolStyleMatcher symbol_style_matcher)
   {
      this.symbol_style_matcher = symbol_style_matcher;
      // The matcher's properties are loaded with the features, and this layer is told when its
      // resources are loaded.
      addPropertiesToLoad(this.symbol_style_matcher.getProperties());
      this.symbol_style_matcher.setResourcesLoadedListener(this);
   }

   public void setSymbolStyleTemplate(SymbolStyleTemplate symbol_style_template)
   {
      SymbolStyleMatcher symbol_style_matcher = new SymbolStyleMatcher();
      symbol_style_matcher.setDefaultTemplate(symbol_style_template);
      setSymbolStyleMatcher(symbol_style_matcher);
   }

   protected void adjustFeatureSelector(DrawPointTransformation transform, FeatureSelector fselect)
   {
      super.adjustFeatureSelector(transform, fselect);
      // Clears the minimum bounding-box size set by the superclass, so a point feature's zero-size
      // box is not rejected on size.
      fselect.min_bb_height = 0;
      fselect.min_bb_width = 0;
   }

   public double getTransformTargetBBExtension(DrawPointTransformation transform)
   {
      // Widens the target box by the largest symbol size for this transform, so features whose
      // symbols reach into the view from outside are included.
      return symbol_style_matcher.getMaxSymbolSize(transform);
   }

   public void preparePaint(RenderContext context, RenderEngine engine, DrawPointTransformation transform)
   {
      super.preparePaint(context, engine, transform);
      // Each paint starts with no hit zones and no painted features.
      cur_hit_zones.removeAllElements();
      paintedFeatures.clear();
   }

   public void loadResources(DrawPointTransformation transform)
   {
      symbol_style_matcher.loadResources();
   }

   /**
    * Writes the screen position of the feature's first shape point into p. The caller must have
    * allocated tmpGeometry1 and filled symbol_style for this feature first. Returns false if the
    * shape is empty or its first point type is not TYPE_POINT.
    */
   protected boolean getSymbolPosition(RenderEngine engine, DrawPointTransformation transform, PerspectiveMatrix matrix, Feature feature, DoublePoint p)
   {
      // Only the first point of the transformed shape is used as the symbol anchor.
      transform.transformShape(feature.shape, tmpGeometry1);
      if (tmpGeometry1.size < 1 || tmpGeometry1.types[0] != DoubleGeometry.TYPE_POINT)
         return false;
      p.x = tmpGeometry1.x[0];
      p.y = tmpGeometry1.y[0];
      // Border shifting drops points outside the target box and pushes the draw area of points
      // inside back within it, with one pixel to spare. Example: target x 0 to 100, draw area x 90
      // width 20 ends at 110, so p.x moves by 100 - 110 - 1 = -11.
      if (shift_border_symbols)
      {
         BoundingBox target_bb = transform.getTargetBoundingBox();
         if (!target_bb.contains(p))
            return false;
         if (symbol_style.symbol_painter != null)
         {
            symbol_style.symbol_painter.getDrawArea(p.x, p.y, symbol_style.symbol_scale, symbol_style.symbol_rotation, tmp_bb);
            if (tmp_bb.x < target_bb.x) p.x += (target_bb.x - tmp_bb.x + 1);
            if (tmp_bb.y < target_bb.y) p.y += (target_bb.y - tmp_bb.y + 1);
            if (tmp_bb.x + tmp_bb.dx > target_bb.x + target_bb.dx)
               p.x += (target_bb.x + target_bb.dx - tmp_bb.x - tmp_bb.dx - 1);
            if (tmp_bb.y + tmp_bb.dy > target_bb.y + target_bb.dy)
               p.y += (target_bb.y + target_bb.dy - tmp_bb.y - tmp_bb.dy - 1);
         }
      }
      // The matrix is applied only after shifting, so the shift is measured in untransformed
      // target coordinates.
      if (matrix != null) matrix.apply(p);
      return true;
   }

   public void paintSymbols(RenderContext context, RenderEngine engine, DrawPointTransformation transform)
   {
      if (symbols_as_labels) return;
      if (features.size == 0) return;
      // getSymbolPosition applies the matrix to the point itself, so the engine matrix is cleared
      // while painting to avoid applying it twice, and restored at the end.
      PerspectiveMatrix matrix = engine.getMatrix();
      engine.setMatrix(null);
      setupRenderEngine(context, engine);
      synchronized (feature_database)
      {
         tmpGeometry1 = DoubleGeometry.allocate();
         for (int co = 0; co < features.size; co++)
         {
            Feature feature = (Feature)features.obj[co];
            symbol_style_matcher.getSymbolStyle(feature, transform, symbol_style);
            if (symbol_style.symbol_painter != null)
            {
               if (getSymbolPosition(engine, transform, matrix, feature, tmp_p))
               {
                  symbol_style.symbol_painter.paint(engine, tmp_p.x, tmp_p.y, symbol_style.symbol_scale, symbol_style.symbol_rotation);
                  // Hit zones are skipped during fast rendering.
                  if (hit_string_template != null && !context.isFastRendering())
                  {
                     BoundingBox bb = new BoundingBox();
                     symbol_style.symbol_painter.getDrawArea(tmp_p.x, tmp_p.y, symbol_style.symbol_scale, symbol_style.symbol_rotation, bb);
                     HitZone zone = new HitZone();
                     // The zone is the rectangle of the symbol's draw area, traced as an area
                     // through its four corners.
                     zone.newArea(bb.x, bb.y);
                     zone.addLinearCurve(bb.x + bb.dx, bb.y);
                     zone.addLinearCurve(bb.x + bb.dx, bb.y + bb.dy);
                     zone.addLinearCurve(bb.x, bb.y + bb.dy);
                     zone.item = feature;
                     // The hit string is filled in from the feature's own properties.
                     zone.hit_string = hit_string_template.apply(feature.properties);
                     cur_hit_zones.addElement(zone);
                  }
               }
            }
         }
         tmpGeometry1.recycle();
         tmpGeometry1 = null;
      }
      engine.setMatrix(matrix);
   }

   public void addHitZones(RenderContext context, RenderEngine engine, DrawPointTransformation transform, Vector hit_zones)
   {
      // Appends to the caller's vector without clearing it.
      for (int co = 0; co < cur_hit_zones.size(); co++)
         hit_zones.addElement(cur_hit_zones.elementAt(co));
   }

   public void addLabelConstraints(RenderContext context, RenderEngine engine, DrawPointTransformation transform, LabelMatcher label_matcher)
   {
      // Constraints are added only when overflow prevention is on and symbols are not labels
      // themselves.
      if (!prevent_label_overflow || symbols_as_labels) return;
      if (features.size == 0) return;
      BoundingBox bb = new BoundingBox();
      // The engine matrix is left in place here; getSymbolPosition applies it to each point.
      PerspectiveMatrix matrix = engine.getMatrix();
      synchronized (feature_database)
      {
         tmpGeometry1 = DoubleGeometry.allocate();
         for (int co = 0; co < features.size; co++)
         {
            Feature feature = (Feature)features.obj[co];
            symbol_style_matcher.getSymbolStyle(feature, transform, symbol_style);
            if (symbol_style.symbol_painter != null && getSymbolPosition(engine, transform, matrix, feature, tmp_p))
            {
               symbol_style.symbol_painter.getDrawArea(tmp_p.x, tmp_p.y, symbol_style.symbol_scale, symbol_style.symbol_rotation, bb);
               if (bb != null)
               {
                  // Each symbol's draw area becomes a pooled constraint, which the label matcher
                  // is given as an occupied region.
                  LabelConstraint lc = label_matcher.labelConstraintPool.get();
                  lc.setBB(bb);
                  label_matcher.addLabelConstraint(lc);
               }
            }
         }
         tmpGeometry1.recycle();
         tmpGeometry1 = null;
      }
   }

   public void createLabels(RenderContext context, RenderEngine engine, DrawPointTransformation transform, LabelMatcher label_matcher)
   {
      if (features.size == 0) return;
      // Skips during fast rendering unless label_at_motion is set; without symbols as labels,
      // labeling must be enabled and at least one generator must exist.
      if (context.isFastRendering() && !label_at_motion) return;
      if (!symbols_as_labels && !context.isLabelingEnabled()) return;
      int num_of_generators = getNumOfLabelGenerators();
      if (!symbols_as_labels && num_of_generators == 0) return;

      int cur_label_entries_num = 0;
      FeatureLabelGeneratorEntry[] cur_label_entries = null;
      if (context.isLabelingEnabled())
      {
         // The array is sized to all generators, but only entries returned for the current
         // detail_ppu are kept, packed at the front; cur_label_entries_num counts them.
         cur_label_entries = new FeatureLabelGeneratorEntry[label_generators.size()];
         for (int co = 0; co < num_of_generators; co++)
         {
            FeatureLabelGeneratorEntry generator_entry = getLabelGeneratorEntry(co, transform.detail_ppu);
            if (generator_entry != null) cur_label_entries[cur_label_entries_num++] = generator_entry;
         }
      }
      // With labeling disabled the count stays zero, so only symbol labels are created.
      if (symbols_as_labels || cur_label_entries_num != 0)
      {
         String txt;
         PerspectiveMatrix matrix = engine.getMatrix();

         synchronized (feature_database)
         {
            // This local shadows the field so the loop can walk the sorted copy when a sorter
            // exists; the copy is cleared after the lock is released.
            ObjectBuffer features = this.features;
            if (sorter != null)
            {
               sorter.sort(this.features, sorted_features);
               features = sorted_features;
            }

            tmpGeometry1 = DoubleGeometry.allocate();
            // tmpGeometry2 carries the anchor geometry that createTextLabel builds for each text
            // label.
            tmpGeometry2 = DoubleGeometry.allocate();
            for (int co = 0; co < features.size; co++)
            {
               Feature feature = (Feature)features.obj[co];

               symbol_style_matcher.getSymbolStyle(feature, transform, symbol_style);
               if (!getSymbolPosition(engine, transform, matrix, feature, tmp_p)) continue;

               Label symbol_label = null;
               if (symbols_as_labels)
               {
                  // The symbol label must be matched first; if it is rejected the feature gets no
                  // text labels either.
                  symbol_label = createSymbolLabel(context, engine, label_matcher, tmp_p);
                  if (symbol_label == null) continue;
               }

               boolean labeled = false;
               // Each generator whose text for the feature is non-empty tries one text label at
               // the symbol; labeled becomes true if any is accepted.
               for (int ix = 0; ix < cur_label_entries_num; ix++)
               {
                  FeatureLabelGeneratorEntry entry = cur_label_entries[ix];
                  txt = entry.strFactory.getString(feature);
                  if (txt == null || txt.length() == 0) continue;
                  if (createTextLabel(context, engine, transform, label_matcher, entry.generator, tmp_p, txt)) labeled = true;
               }

               // A matched symbol label is added only if a text label was accepted or
               // allowUnlabeledSymbols is set; the feature is then recorded for getFeatureAt.
               if (symbol_label != null && (allow_unlabeled_symbols || labeled))
               {
                  label_matcher.addLabel(symbol_label);
                  paintedFeatures.addObject(feature);
               }
            }

            tmpGeometry1.recycle();
            tmpGeometry1 = null;
            tmpGeometry2.recycle();
            tmpGeometry2 = null;
         }
         if (sorter != null) sorted_features.clear();
      }
   }

   SymbolLabel createSymbolLabel(RenderContext context, RenderEngine engine, LabelMatcher label_matcher, DoublePoint p)
   {
      // Returning null makes createLabels skip the feature.
      if (symbol_style.symbol_painter == null) return null;
      BoundingBox bb = new BoundingBox();
      symbol_style.symbol_painter.getDrawArea(p.x, p.y, symbol_style.symbol_scale, symbol_style.symbol_rotation, bb);
      // The label keeps its default rotation of 0, since only painter, position and scale are
      // copied from the style.
      SymbolLabel symbol_label = new SymbolLabel();
      symbol_label.init(null, labelTag);
      symbol_label.painter = symbol_style.symbol_painter;
      symbol_label.x = tmp_p.x;
      symbol_label.y = tmp_p.y;
      symbol_label.scale = symbol_style.symbol_scale;
      symbol_label.setBB(bb);
      // Returns the label only when the matcher accepts its position.
      return label_matcher.matchLabel(symbol_label) ? symbol_label : null;
   }

   boolean createTextLabel(RenderContext context, RenderEngine engine, DrawPointTransformation transform, LabelMatcher label_matcher, LabelGenerator label_generator, DoublePoint p, String text)
   {
      if (!label_generator.validLabel(text)) return false;
      double size = 0d;
      if (symbol_style.symbol_painter != null)
      {
         // With a painter, the anchor is two TYPE_RECT_COORD points, the draw area's corner then
         // its width and height, and size is the larger side; a 12 by 8 area gives size 12.
         symbol_style.symbol_painter.getDrawArea(tmp_p.x, tmp_p.y, symbol_style.symbol_scale, symbol_style.symbol_rotation, tmp_bb);
         tmpGeometry2.clear();
         tmpGeometry2.addPoint(LabelGenerator.TYPE_RECT_COORD, tmp_bb.x, tmp_bb.y);
         tmpGeometry2.addPoint(LabelGenerator.TYPE_RECT_COORD, tmp_bb.dx, tmp_bb.dy);
         size = tmp_bb.dx > tmp_bb.dy ? tmp_bb.dx : tmp_bb.dy;
      }
      else
      {
         // Without a painter, the anchor is the bare point and size stays 0.
         tmpGeometry2.clear();
         tmpGeometry2.newPoint(tmp_p.x, tmp_p.y);
      }

      label_generator.startLabeling(context, engine, transform, tmpGeometry2, text, size);
      // Returns the matcher's result for adding the generator's first matching placement.
      return label_matcher.addFirstMatching(label_generator);
   }

   public Feature getFeatureAt(RenderContext context, RenderEngine engine, DrawPointTransformation transform, double x, double y)
   {
      synchronized (feature_database)
      {
         FeatureEnumeration features = null;
         // Normally every feature from getFeatures is tested; in symbols-as-labels mode only the
         // features whose symbol labels were added are tested.
         if (!symbols_as_labels)
         {
            features = getFeatures(transform);
            if (features == null) return null;
         }

         int i = 0;
         Feature result = null;
         tmpGeometry1 = DoubleGeometry.allocate();

         PerspectiveMatrix matrix = engine.getMatrix();
         int co = 0;
         while (true)
         {
            Feature feature;
            if (features != null)
            {
               feature = features.nextFeature();
               if (feature == null) break;
            }
            else
            {
               if (co >= paintedFeatures.size) break;
               feature = (Feature)paintedFeatures.obj[co++];
            }

            symbol_style_matcher.getSymbolStyle(feature, transform, symbol_style);
            if (symbol_style.symbol_painter == null) continue;

            if (!getSymbolPosition(engine, transform, matrix, feature, tmp_p)) continue;

            // The first feature whose symbol contains (x, y) within hitTolerance wins, so loop
            // order decides between overlapping symbols.
            if (symbol_style.symbol_painter.isInside(tmp_p.x, tmp_p.y, symbol_style.symbol_scale, symbol_style.symbol_rotation, x, y, hitTolerance)) { result = feature; break; }
            if (i != 0) break;
         }

         // Returns null when no symbol was hit.
         tmpGeometry1.recycle();
         tmpGeometry1 = null;
         return result;
      }
   }
}
