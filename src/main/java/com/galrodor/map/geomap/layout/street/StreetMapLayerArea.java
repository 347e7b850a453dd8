/*
 * Map layer that draws area features. It reads its settings and a style matcher from configuration
 * and sizes feature selection and loading by pixel precision. It then paints fills, borders,
 * edge-extruded shadows and point symbols, builds labels and label-blocking symbol boxes, and
 * hit-tests features. Each per-feature loop locks feature_database and refills the shared
 * area_style from the matcher, so style values hold only for the current feature. The join flags
 * decide where borders go: with joinAreas only paintBorders draws them, with joinFeatures alone
 * the fill pass draws each one before its fill, and with neither they follow all fills of the
 * level.
 */
package com.galrodor.map.geomap.layout.street;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureEnumeration;
import com.galrodor.map.geomap.feature.FeatureSelector;
import com.galrodor.map.geomap.feature.FeatureSorter;
import com.galrodor.map.geomap.feature.FeatureStringFactory;
import com.galrodor.map.geomap.feature.loader.FeatureLoadRequest;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.BoundingRegion;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.GeometryUtils;
import com.galrodor.map.geomap.geo.PerspectiveMatrix;
import com.galrodor.map.geomap.layout.labeling.LabelConstraint;
import com.galrodor.map.geomap.layout.labeling.LabelGenerator;
import com.galrodor.map.geomap.layout.labeling.LabelMatcher;
import com.galrodor.map.geomap.layout.street.style.AreaStyle;
import com.galrodor.map.geomap.layout.street.style.AreaStyleMatcher;
import com.galrodor.map.geomap.layout.street.style.AreaStyleTemplate;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.RenderEngineExt3D;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

public class StreetMapLayerArea extends StreetMapLayerFeature
{
	/**
	 * Scratch style overwritten by every getAreaStyle call; the loops read it only for the feature
	 * just matched.
	 */
	protected	AreaStyle						area_style=new AreaStyle();
	protected	AreaStyleMatcher				area_style_matcher=null;

	/**
	 * With joinAreas, borders come only from paintBorders. With joinFeatures (and not joinAreas),
	 * the fill pass draws them feature by feature.
	 */
	protected	boolean							join_areas=false;
	protected	boolean							join_features=true;
	/**
	 * Divides quality_ppu into the precision handed to selectors and load requests, so a larger
	 * value asks for coarser geometry.
	 */
	protected	double							draw_precision=1;
	/**
	 * Minimum feature size in pixels; adjustFeatureSelector turns it into map units.
	 */
	protected	double							draw_min_bb=1;

	/**
	 * Scratch box shared by center computation, label sizing and symbol draw areas; its content is
	 * only valid right after it is filled.
	 */
	protected BoundingBox						feature_bb=new BoundingBox();
	
	/**
	 * fill_at_motion and border_at_motion let fills or borders be skipped while the render context
	 * reports fast rendering.
	 */
	protected boolean							fill_at_motion=true;
	protected boolean							border_at_motion=true;
	
	protected	boolean							label_center=false;
	/**
	 * Height passed to a 3D engine, scaled by pixels per meter in paintFills.
	 */
	protected		double						zLevel=0;
	
	/**
	 * Reads each setting with its default, then builds a matcher from the same properties so the
	 * style configuration lives beside the layer settings.
	 */
	public void init(SDFNode props, StreamLocator locator) throws Exception
	{
		super.init(props, locator);
		
		draw_precision=props.getDouble("drawPrecision", 1);
		draw_min_bb=props.getDouble("minWidth", 1);
		join_areas=props.getBoolean("joinAreas", false);
		join_features=props.getBoolean("joinFeatures", true);
		border_at_motion=props.getBoolean("borderAtMotion", true);
		fill_at_motion=props.getBoolean("fillAtMotion", true);
		label_center=props.getBoolean("labelCenter", false);
		zLevel=props.getDouble("zLevel", 0);
		
		AreaStyleMatcher	style_matcher=new AreaStyleMatcher();
		style_matcher.init(props, locator);
		setAreaStyleMatcher(style_matcher);
	}
		
	public void setPrecision(double precision)
		{ draw_precision=precision; }
		
	public void setMinBouningBoxSize(double size)
		{ draw_min_bb=size; }
	
 	/**
 	 * Registers the matcher's property names so loaded features carry the attributes it tests, and
 	 * makes this layer the matcher's resource listener.
 	 */
 	public void setAreaStyleMatcher(AreaStyleMatcher matcher)
 	{
 		this.area_style_matcher=matcher;
 		addPropertiesToLoad(area_style_matcher.getPropertyNames());
 		area_style_matcher.setResourcesLoadedListener(this);
	}
 	
 	/**
 	 * Wraps a single template as the default of a fresh matcher, so every feature gets that style.
 	 */
 	public void setAreaStyleTemplate(AreaStyleTemplate template)
 	{
 		AreaStyleMatcher	matcher=new AreaStyleMatcher();
 		matcher.setDefaultTemplate(template);
 		setAreaStyleMatcher(matcher);
 	}
	
	@Override
	public void dispose() 
	{
		// Detaches this layer from the matcher before the superclass disposes, so a late resource
		// callback no longer reaches it.
		area_style_matcher.setResourcesLoadedListener(null);
		super.dispose();
	}
	
	protected void adjustFeatureSelector(DrawPointTransformation transform, FeatureSelector selector)
	{		
		super.adjustFeatureSelector(transform, selector);
		
		// Pixel size to map units: minWidth 2 at detail_ppu 4 gives 0.5.
		double min_bb=draw_min_bb/transform.detail_ppu;
		// quality_ppu 8 with drawPrecision 2 gives a selector precision of 4.
		double draw_ppu=transform.quality_ppu/draw_precision;
		
		selector.min_bb_height=min_bb;
		selector.min_bb_width=min_bb;

		selector.precision=draw_ppu;		
	}

	
	protected void adjustFeatureLoadRequest(DrawPointTransformation transform, FeatureLoadRequest request)
	{
		super.adjustFeatureLoadRequest(transform, request);
		// Same formula as the selector, so loaded and selected geometry use one precision.
		request.precision=transform.quality_ppu/draw_precision;
	}

	public void loadResources(DrawPointTransformation transform)
	{
		area_style_matcher.loadResources();
	}
	
	@Override
	protected void setupRenderEngine(RenderContext rc, RenderEngine engine) 
	{
		super.setupRenderEngine(rc, engine);

		// Bevel joins are used while dragging unless high_quality_at_motion is set.
		if (rc.isFastRendering() && !high_quality_at_motion)
		{
			// simplify joins while drag
			engine.setJoinRule(RenderEngine.JOIN_BEVEL);			
		}
		else
			engine.setJoinRule(RenderEngine.JOIN_ROUND);
	}

	
	/**
	 * Property key under which each feature caches its center point.
	 */
	static String		CENTER_PROPERTYNAME=null;

	static
	{
		CENTER_PROPERTYNAME=".center";
	}

	/**
	 * Computes the center once per feature and stores it in the feature's properties. The returned
	 * point is that cached object, which is why callers copy it before transforming it to screen
	 * space.
	 */
	protected DoublePoint getCenterPoint(Feature feature)
	{
		DoublePoint			p;
	
		p=(DoublePoint)feature.properties.getProperty(CENTER_PROPERTYNAME);
		if (p==null)
		{
			p=computeCenterPoint(feature);
			feature.properties.setProperty(CENTER_PROPERTYNAME, p);
		}
		
		return p;
	}
	
	/**
	 * Center of the bounding box, not a centroid: a box at x=10 with dx=4 yields x=12. For a
	 * concave shape the point can lie outside the area.
	 */
	protected DoublePoint computeCenterPoint(Feature feature)
	{
		feature.shape.getBoundingBox(feature_bb);
		return new DoublePoint(feature_bb.x+feature_bb.dx/2, feature_bb.y+feature_bb.dy/2);
	}	
	
	/**
	 * Passes the matcher's largest style extension for this transform, so the target box grows by
	 * it.
	 */
	@Override
	public double getTransformTargetBBExtension(DrawPointTransformation transform)
	{
		return area_style_matcher.getMaxExtension(transform); 
	}

	@Override
	public void paintSymbols(RenderContext rc, RenderEngine engine, DrawPointTransformation transform)
	{
		DoublePoint				center;
		
		// Symbols are drawn for features on every level, since this method takes no z.
		if (features.size==0)
			return;
		
		setupRenderEngine(rc, engine);
		
		synchronized(feature_database)
		{
			for (int i=0; i<features.size; i++)
			{
				Feature			feature=(Feature)features.obj[i];

				area_style_matcher.getAreaStyle(feature, transform, area_style);
				
				if (area_style.symbol_painter!=null)
				{
					// The copy keeps the cached map-unit center unchanged while it is transformed
					// to screen coordinates.
					center=new DoublePoint(getCenterPoint(feature));
					transform.transform(center);
				
					area_style.symbol_painter.paint(engine, center.x, center.y, area_style.symbol_scale, area_style.symbol_rotation);
				}
			}
		}
	}
	
	@Override
	public void paintBorders(RenderContext rc, RenderEngine engine, DrawPointTransformation transform, int z)
	{
		if (join_areas)
			this.doPaintBorders(rc, engine, transform, z);
	}
	
	protected void doPaintBorders(RenderContext rc, RenderEngine engine, DrawPointTransformation transform, int z)
	{
		Feature					feature;
		
		// Returns early when borders are suppressed during motion, when no style has a border or
		// shadow, or when there are no features.
		if ((rc.isFastRendering() && !border_at_motion) || (!area_style_matcher.hasBorder() && !area_style_matcher.hasShadow()) || features.size==0)
			return;

		setupRenderEngine(rc, engine);
		
		tmpGeometry=DoubleGeometry.allocate();

		synchronized(feature_database)
		{
			// Set before any transformShape call in the loop, so outlines are simplified at this
			// layer's precision.
			transform.setDrawPrecision(draw_precision);

			for (int i=0; i<features.size; i++)
			{
				feature=(Feature)features.obj[i];
				
				if (feature.getLevel()!=z)
					continue;
				
				area_style_matcher.getAreaStyle(feature, transform, area_style);				

				// Features with a symbol painter are shown as symbols, so their outline is
				// skipped.
				if ((area_style.border_color==null && area_style.shadow_color==null) ||
						area_style.symbol_painter!=null)
					continue;
				
				paintBorder(rc, engine, transform, feature);
			}
		}
		
		tmpGeometry.recycle();
		tmpGeometry=null;
	}
	
	/**
	 * Allocated at the start of each paint or label pass and recycled at its end. The helpers
	 * below write into it, so they work only inside such a pass.
	 */
	private	DoubleGeometry		tmpGeometry=null;

	void paintBorder(RenderContext rc, RenderEngine engine, DrawPointTransformation transform, Feature feature)
	{
		// Overwrites tmpGeometry with the feature outline in screen coordinates. The shadow and
		// the border both use it.
		transform.transformShape(feature.shape, tmpGeometry);
		
		if (area_style.shadow_color!=null)
			paintShadow(rc, engine, transform, tmpGeometry);

		// In join modes the border is drawn at double width plus half a pixel. In the joinFeatures
		// fill pass the fill painted next covers the inner half; for example, border_width 2
		// becomes 4.5.
		if ((join_areas || (join_features && area_style.fill_color!=null)))
			engine.setPolylineWidth(area_style.border_width*2+0.5);
		else
			engine.setPolylineWidth(area_style.border_width);
		
		if (area_style.border_color!=null)
		{
			engine.setColor(area_style.border_color);
			
			// Dash length scales with the border width: dash distance 3 at width 2 gives segments
			// of 6.
			if (area_style.border_dash_dist>0)
			{
				engine.setPolylineStyle(RenderEngine.POLYLINE_DASHED);
				engine.setPolylineSegmentLength(area_style.border_dash_dist*area_style.border_width);
			}
			
			engine.renderGeometryOutline(tmpGeometry);
			
			// Restores solid lines so later outlines on the shared engine are not dashed.
			if (area_style.border_dash_dist>0)
				engine.setPolylineStyle(RenderEngine.POLYLINE_NORMAL);
		}
	}

	/**
	 * Extrudes each outline edge into a quad shifted by the shadow offset, then fills and outlines
	 * it. The union of the quads forms the side walls of the shadow.
	 */
	void paintShadow(RenderContext rc, RenderEngine engine, DrawPointTransformation transform, DoubleGeometry geometry)
	{
		double			dx, dy;
		int				start, end;
		byte			type;

		engine.setColor(area_style.shadow_color);
		engine.setPolylineWidth(1);

		dx=area_style.shadow_offset_x;
		dy=area_style.shadow_offset_y;
		
		// With shadow_shift_geo the walls run toward the negative offset, where paintFill also
		// moves the fill, so the fill sits on top of the walls.
		if (area_style.shadow_shift_geo)
		{
			dx=-dx;
			dy=-dy;
		}

		// separate quad geometry, the outline geometry must stay intact
		DoubleGeometry	shadowGeometry=DoubleGeometry.allocate();

		shadowGeometry.setSize(4);
		shadowGeometry.types[0]=DoubleGeometry.TYPE_AREA;
		shadowGeometry.types[1]=DoubleGeometry.TYPE_COORD;
		shadowGeometry.types[2]=DoubleGeometry.TYPE_COORD;
		shadowGeometry.types[3]=DoubleGeometry.TYPE_COORD;

		int		nextIndex;

		for (start=0; start<geometry.size; start=end)
		{
			// nextPrimitive from start+1 returns the start of the following primitive, which
			// bounds this one.
			end=geometry.nextPrimitive(start+1);
			type=geometry.types[start];
			
			// ignore non-outline types
			if (type==DoubleGeometry.TYPE_AREA || type==DoubleGeometry.TYPE_AREA_PART)
			{
				for (int i=start; i<end; i++)
				{
					// The last point links back to the primitive's first point, closing the ring:
					// points 0..3 give edges 0-1, 1-2, 2-3 and 3-0.
					nextIndex=((i==end-1) ? start : i+1);

					shadowGeometry.x[0]=geometry.x[i];
					shadowGeometry.y[0]=geometry.y[i];
					shadowGeometry.x[1]=geometry.x[nextIndex];
					shadowGeometry.y[1]=geometry.y[nextIndex];
					shadowGeometry.x[2]=geometry.x[nextIndex]+dx;
					shadowGeometry.y[2]=geometry.y[nextIndex]+dy;
					shadowGeometry.x[3]=geometry.x[i]+dx;
					shadowGeometry.y[3]=geometry.y[i]+dy;
					engine.renderGeometry(shadowGeometry);
					engine.renderGeometryOutline(shadowGeometry);
				}
			}
		}

		shadowGeometry.recycle();
	}
	
	public void paintFills(RenderContext rc, RenderEngine engine, DrawPointTransformation transform, int z)
	{
		// A zLevel of 10 at 0.5 pixels per meter raises the fills by 5. It is reset to 0 after the
		// fills so later drawing stays flat.
		if (zLevel!=0 && (engine instanceof RenderEngineExt3D))
			((RenderEngineExt3D)engine).setZLevel(zLevel*transform.getPixelPerMeter());
		
		this.doPaintFills(rc, engine, transform, z);

		if (zLevel!=0 && (engine instanceof RenderEngineExt3D))
			((RenderEngineExt3D)engine).setZLevel(0);
		
		engine.setFillRule(RenderEngine.FILL_EVEN_ODD);

		// With neither join mode, borders are painted after all fills of this level and therefore
		// lie on top of them.
		if (!join_areas && !join_features)
			this.doPaintBorders(rc, engine, transform, z);
	}


	protected void doPaintFills(RenderContext rc, RenderEngine engine, DrawPointTransformation transform, int z)
	{	
		Feature					feature;
		
		// The pass also runs without any fill style when joinFeatures alone applies, because it
		// then draws the borders.
		if (!(area_style_matcher.hasFill() || (!join_areas && join_features)) ||
			 (rc.isFastRendering() && !fill_at_motion) || features.size==0)
			return;
		
		setupRenderEngine(rc, engine);

		tmpGeometry=DoubleGeometry.allocate();

		synchronized(feature_database)
		{
			transform.setDrawPrecision(draw_precision);

			for (int i=0; i<features.size; i++)
			{
				feature=(Feature)features.obj[i];

				if (feature.getLevel()!=z)
					continue;
				
				area_style_matcher.getAreaStyle(feature, transform, area_style);

				if (area_style.symbol_painter!=null)
					continue;

				// The border goes first so the fill painted next hides the inner half of its
				// doubled width.
				if (!join_areas && join_features && (area_style.border_color!=null || area_style.shadow_color!=null))
					paintBorder(rc, engine, transform, feature);
				if (area_style.fill_color!=null)
					paintFill(rc, engine, transform, feature, area_style);
			}
		}
		
		tmpGeometry.recycle();
		tmpGeometry=null;
	}

	private void paintFill(RenderContext rc, RenderEngine engine, DrawPointTransformation transform, Feature feature, AreaStyle style)
	{
		engine.setColor(style.fill_color);

		transform.transformShape(feature.shape, tmpGeometry);

		// Moves the fill by the negative shadow offset, matching the far end of the walls drawn in
		// paintShadow.
		if (area_style.shadow_shift_geo)
		{
			for (int i=0; i<tmpGeometry.size; i++)
			{
				tmpGeometry.x[i]-=area_style.shadow_offset_x;
				tmpGeometry.y[i]-=area_style.shadow_offset_y;
			}
		}

		engine.renderGeometry(tmpGeometry);

		// Without a border in a join mode, draws a one-pixel outline in the fill color still set
		// on the engine. This is only done at high quality or when not moving.
		if ((join_areas || join_features) && style.border_color==null)
			if (high_quality_at_motion || !rc.isFastRendering())
			{
				engine.setPolylineWidth(1);
				engine.renderGeometryOutline(tmpGeometry);
			}
	}


	@Override
	public void createLabels(RenderContext rc, RenderEngine engine, DrawPointTransformation transform, LabelMatcher matcher)
	{		
		// generator_count is the number of label generators. Generators are looked up by index,
		// and one may be absent at the current detail_ppu.
		if ((rc.isFastRendering() && !label_at_motion) || features.size==0)
			return;

		int						generator_count=getNumOfLabelGenerators();
		
		if (generator_count==0)
			return;
		
		transform.setDrawPrecision(draw_precision);
		
		// Created once and reused. Features are labeled in area order, and the matcher's
		// first-match logic sees them in that order.
		if (sorter==null)
			sorter=new FeatureSorter(null, FeatureSorter.TYPE_FEATURE_AREA, false);
		sorter.sort(features, sorted_features);
		
		tmpGeometry=DoubleGeometry.allocate();

		for (int i=0; i<generator_count; i++)
		{
			// The lock is taken per generator, so the database is released between generators.
			synchronized(feature_database)
			{
				FeatureLabelGeneratorEntry	generator_entry=getLabelGeneratorEntry(i, transform.detail_ppu);
			
				if (generator_entry==null)
					continue;
				
				FeatureStringFactory		str_fac=generator_entry.strFactory;
				LabelGenerator				generator=generator_entry.generator;
				
				for (int j=0; j<sorted_features.size; j++)
				{
					Feature			feature=(Feature)sorted_features.obj[j];
					
					String			txt=str_fac.getString(feature);
					// Skips features whose text is empty, null or rejected by the generator.
					if (txt==null || txt.length()==0 || !generator.validLabel(txt))			
						continue;
	
					area_style_matcher.getAreaStyle(feature, transform, area_style);
					
					if (area_style==null)
						continue;
					
					if (area_style.symbol_painter==null)
						createAreaLabel(rc, engine, transform, matcher, generator, feature, txt);
					else
						createSymbolLabel(rc, engine, transform, matcher, generator, feature, txt);
				}
			}
		}
		
		tmpGeometry.recycle();
		tmpGeometry=null;
		
		// Empties the sorted list so it holds no features between calls.
		sorted_features.clear();
	}
	
	/**
	 * Measures the feature in screen pixels from its map-unit extent times readonly_ppu; 200 units
	 * at 0.5 gives 100. The generator then gets either the center point or the whole outline, in
	 * projected coordinates when the engine has a perspective matrix.
	 */
	void createAreaLabel(RenderContext rc, RenderEngine engine, DrawPointTransformation transform, LabelMatcher matcher, LabelGenerator label_generator, Feature feature, String label)
	{
		double					feature_size;
		
		feature.shape.getBoundingBox(feature_bb);
		feature_size=feature_bb.getMaxExtension()*transform.readonly_ppu;
		
		PerspectiveMatrix		matrix=engine.getMatrix();
				
		if (label_center)
		{
			DoublePoint		p=getCenterPoint(feature);
				
			tmpGeometry.clear();
			tmpGeometry.newPoint(p.x, p.y);
			transform.transformPoints(tmpGeometry);
			
			if (matrix!=null)
				matrix.apply(tmpGeometry);
			
			label_generator.startLabeling(rc, engine, transform, tmpGeometry, label, feature_size);
			
			matcher.addFirstMatching(label_generator);
		}
		else
		{
			transform.transformShape(feature.shape, tmpGeometry);
			
			if (matrix!=null)
				matrix.apply(tmpGeometry);

			label_generator.startLabeling(rc, engine, transform, tmpGeometry, label, feature_size);
			
			matcher.addFirstMatching(label_generator);
		}
	}	
		
	/**
	 * The label is placed around the symbol's screen rectangle, stored as an origin and a size
	 * entry. feature_size must be taken before getDrawArea overwrites feature_bb with that
	 * rectangle.
	 */
	void createSymbolLabel(RenderContext rc, RenderEngine engine, DrawPointTransformation transform, LabelMatcher matcher, LabelGenerator label_generator, Feature feature, String label)
	{
		double					feature_size;
		DoublePoint				center;
		
		center=new DoublePoint(getCenterPoint(feature));
		transform.transform(center);
		
		feature.shape.getBoundingBox(feature_bb);
		feature_size=feature_bb.getMaxExtension()*transform.readonly_ppu;
		area_style.symbol_painter.getDrawArea(center.x, center.y, area_style.symbol_scale, area_style.symbol_rotation, feature_bb);
		
		tmpGeometry.clear();
		tmpGeometry.addPoint(LabelGenerator.TYPE_RECT_COORD, feature_bb.x, feature_bb.y);
		tmpGeometry.addPoint(LabelGenerator.TYPE_RECT_COORD, feature_bb.dx, feature_bb.dy);

		PerspectiveMatrix		matrix=engine.getMatrix();
		if (matrix!=null)
			matrix.apply(tmpGeometry);

		label_generator.startLabeling(rc, engine, transform, tmpGeometry, label, feature_size);
			
		matcher.addFirstMatching(label_generator);
	}
	
	/**
	 * Registers each symbol's screen rectangle as a constraint, so the matcher treats those areas
	 * as occupied when placing labels.
	 */
	@Override
	public void addLabelConstraints(RenderContext rc, RenderEngine engine, DrawPointTransformation transform, LabelMatcher matcher) 
	{
		DoublePoint			center;

		if (features.size==0)
			return;
		
		synchronized(feature_database)
		{
			for (int i=0; i<features.size; i++)
			{
				Feature			feature=(Feature)features.obj[i];

				area_style_matcher.getAreaStyle(feature, transform, area_style);
				
				if (area_style.symbol_painter!=null)
				{
					center=new DoublePoint(getCenterPoint(feature));
					transform.transform(center);
				
					area_style.symbol_painter.getDrawArea(center.x, center.y, area_style.symbol_scale, area_style.symbol_rotation, feature_bb);
					
					// The constraint is taken from the matcher's pool and given the box just
					// filled by getDrawArea.
					LabelConstraint		constraint=matcher.labelConstraintPool.get();

					constraint.setBB(feature_bb);
					
					matcher.addLabelConstraint(constraint);
				}
			}
		}
	}
	

	/**
	 * Hit test in screen coordinates. It returns the first enumerated non-symbol feature whose
	 * fill contains (x, y) or whose outline lies within border_width pixels, and null when nothing
	 * matches.
	 */
	public Feature getFeatureAt(RenderContext rc, RenderEngine engine, DrawPointTransformation transform, double x, double y)
	{
		Feature					feature;
		
		transform.setDrawPrecision(draw_precision);
		
		final double			min_dist=1;
		
        // A 2x2 pixel box around the point is mapped back to a map-unit region that limits the
        // feature query.
        BoundingBox				region=new BoundingBox(x-min_dist, y-min_dist, min_dist*2, min_dist*2);
        BoundingRegion			bb=new BoundingRegion();
        transform.inverseTransformBoundingBox(region, bb);

        FeatureEnumeration		enumeration=null;
        FeatureSelector[]		selectors=getFeatureSelectors(transform);

        // clip bounding box
        for (int i=0; i<selectors.length; i++)
            selectors[i].bounding_boxes.clip(bb);

        DoubleGeometry			geometry=DoubleGeometry.allocate();

		synchronized (feature_database)
		{
            enumeration=feature_database.getFeatures(selectors);
            
            // The geometry is recycled before the early return as well.
            if (enumeration==null)
            {
            	geometry.recycle();
                return null;
            }
            
            feature=null;

            while (true)
            {
            	Feature	temp_feature=enumeration.nextFeature();
            	if (temp_feature==null)
            		break;

            	area_style_matcher.getAreaStyle(temp_feature, transform, area_style);
            
            	if (area_style.symbol_painter!=null)
            		continue;
            			
            	transform.transformShape(temp_feature.shape, geometry);
            	
            	if (area_style.fill_color!=null && GeometryUtils.isInsideGeometryPolygon(geometry, x, y))
            	{
            		feature=temp_feature;
            		break;
            	}

            	if (area_style.border_color==null)
            		continue;

            	// Double.MAX_VALUE marks that no distance could be measured.
            	double		d=GeometryUtils.getGeometryDistance(geometry, false, false, true, x, y);
            	if (d!=Double.MAX_VALUE && d<=area_style.border_width)
            	{
            		feature=temp_feature;
            		break;
            	}
            }           
            
            geometry.recycle();
            
    		return feature;
		}
	}
}
