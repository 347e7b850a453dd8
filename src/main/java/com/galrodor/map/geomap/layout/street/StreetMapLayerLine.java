/*
 * Draws line and polygon features of a street map layer in separate passes: borders, fills, then
 * center lines or arrows, and it also builds labels and finds the feature under a point. Each
 * paint pass returns early when its style is absent, when the pass is off during fast rendering,
 * or when there are no features. Otherwise it takes pooled scratch geometries and locks
 * feature_database. For each feature it asks line_style_matcher to fill the shared line_style,
 * then builds the feature's screen geometry for level z in _geometry1 with fillGeometry, and
 * renders it. A line style matcher must be set, by init or a setter, before any pass runs, because
 * every pass dereferences it.
 */
package com.galrodor.map.geomap.layout.street;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureEnumeration;
import com.galrodor.map.geomap.feature.FeatureSelector;
import com.galrodor.map.geomap.feature.FeatureStringFactory;
import com.galrodor.map.geomap.feature.loader.FeatureLoadRequest;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.BoundingRegion;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.GeometryUtils;
import com.galrodor.map.geomap.geo.PerspectiveMatrix;
import com.galrodor.map.geomap.geo.alg.PolylineSplitter;
import com.galrodor.map.geomap.geo.shape.DoubleGeometryShape;
import com.galrodor.map.geomap.geo.shape.Shape;
import com.galrodor.map.geomap.layout.labeling.LabelGenerator;
import com.galrodor.map.geomap.layout.labeling.LabelMatcher;
import com.galrodor.map.geomap.layout.street.style.LineStyle;
import com.galrodor.map.geomap.layout.street.style.LineStyleMatcher;
import com.galrodor.map.geomap.layout.street.style.LineStyleTemplate;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.util.holder.IntHolder;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

/** this is the basic implementation of a layer that
	is based on vector data : lines, ploygons
**/

public class StreetMapLayerLine extends StreetMapLayerFeature{

	// rendering parameters
    protected LineStyle line_style = new LineStyle();
    /**
     * Null until init, setLineStyleMatcher or setLineStyleTemplate runs; every rendering, label
     * and selection method dereferences it.
     */
    protected LineStyleMatcher line_style_matcher = null;
    /**
     * These four flags are read only when context.isFastRendering() is true; a false value then
     * skips that whole pass.
     */
    protected boolean fill_at_motion = true;
    protected boolean border_at_motion = true;
    protected boolean center_at_motion = true;
    protected boolean arrow_at_motion = true;
    protected BoundingBox feature_bb = new BoundingBox();
    /**
     * Minimum feature size in pixels; adjustFeatureSelector divides it by transform.detail_ppu to
     * get map units.
     */
    protected double min_bounding_box = 1.0;
    /**
     * Pixel precision; the selector and load request precision is quality_ppu divided by this, so
     * larger values mean coarser geometry.
     */
    protected double draw_precision = 1.0;

    /**
     * Holds the current feature's screen geometry during a pass; each pass replaces it with a
     * pooled geometry, then recycles it and sets it to null when the pass ends.
     */
    private DoubleGeometry _geometry1 = new DoubleGeometry();
    /**
     * Scratch output of filterGeometry, of the arrow splitting, and of the projected shape before
     * clipping in label creation.
     */
    private DoubleGeometry _geometry2 = new DoubleGeometry();
    /**
     * Arrow head and shaft shape rebuilt for each arrow section in paintArrows.
     */
    private DoubleGeometry _geometry3 = new DoubleGeometry();
    /**
     * Dash pattern for arrows, allocated only when the matcher has arrows: an enabled section the
     * length of one arrow, then a disabled gap of arrow_dist.
     */
    double[] splitLengths = null;
    boolean[] splitEnabled = null;


	/// construction ///////////////////////////////////////////////////////////////////

	public StreetMapLayerLine(){
	}

	/// configuration //////////////////////////////////////////////////////////////////

    public void init(SDFNode props, StreamLocator locator) throws Exception {
    	// Superclass settings are read first; every value below falls back to true or 1.0 when
    	// absent from props.
    	super.init(props, locator);
    	// read optimization parameters
        border_at_motion = props.getBoolean("borderAtMotion", true);
        fill_at_motion = props.getBoolean("fillAtMotion", true);
        center_at_motion = props.getBoolean("centerAtMotion", true);
        arrow_at_motion = props.getBoolean("arrowAtMotion", true);
        draw_precision = props.getDouble("drawPrecision", 1.0);
        min_bounding_box = props.getDouble("minWidth", 1.0);
        // read the line style
        LineStyleMatcher matcher = new LineStyleMatcher();
        // The matcher reads its styles from the same props, and setLineStyleMatcher then registers
        // the properties those styles need.
        matcher.init(props, locator);
        setLineStyleMatcher(matcher);
    }

	/** set the precision for object drawing. This value is a pixel value.
    	Use this tool to adjust the level of details you can use with a layer.
    	Objects are displayed with a precision approximatively equal to this value, the smaller
    	is the value, the higher is the cost on the layer.
    **/
    public void setPrecision(double precision) {
        // Example: with quality_ppu 10 and precision 2, the feature selector and load request get
        // a precision of 5.
        draw_precision = precision;
    }

	/** set the min bounding box size (in pixels).<br>
		features with a smaller bounding box are skipped by the feature selector.
	**/
    public void setMinBouningBoxSize(double size) {
        min_bounding_box = size;
    }

	/** set the line style matcher **/
    public void setLineStyleMatcher(LineStyleMatcher matcher) {
        line_style_matcher = matcher;
        // paintArrows writes into splitLengths without checking it, so the arrays must exist
        // whenever the matcher reports arrows.
        if (line_style_matcher.hasArrow()){
        	splitLengths = new double[2];
        	splitEnabled = new boolean[2];
        	splitEnabled[0]=true;
        	splitEnabled[1]=false;
        }
        // Lets the feature loader fetch the attributes that the style rules test.
        addPropertiesToLoad(line_style_matcher.getPropertyNames());
    }

	/** this is a convenient function to set a default line style **/
	public void setLineStyleTemplate(LineStyleTemplate templateArg){
		// Wraps the template in a fresh matcher so it goes through the same setup as a configured
		// matcher.
		LineStyleMatcher matcher = new LineStyleMatcher();
		matcher.setDefaultTemplate(templateArg);
		setLineStyleMatcher(matcher);
	}

	protected void adjustFeatureSelector( DrawPointTransformation transform, FeatureSelector selector ){
        super.adjustFeatureSelector(transform, selector);
		// set precision
		double min_bb = min_bounding_box / transform.detail_ppu;
		double draw_ppu = transform.quality_ppu / draw_precision;
        selector.min_bb_height = min_bb;
        selector.min_bb_width = min_bb;
        selector.precision = draw_ppu;
	}

	protected void adjustFeatureLoadRequest( DrawPointTransformation transform, FeatureLoadRequest request){
		// Uses the same precision formula as adjustFeatureSelector, so loaded and selected data
		// agree.
		super.adjustFeatureLoadRequest(transform, request);
		// set precision
        request.precision = transform.quality_ppu / draw_precision;
	}

	////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////

	protected void setupRenderEngine( RenderContext context, RenderEngine engine ){
		super.setupRenderEngine(context, engine);
		// set the polyline junction rule
		if( context.isFastRendering() && !high_quality_at_motion )
	        engine.setJoinRule(RenderEngine.JOIN_BEVEL);
        else
            engine.setJoinRule(RenderEngine.JOIN_ROUND);

	}

	/** this method is called before computing the list of features, it allow to extend
		how much data are needed arround the view, depending on graphical parameters
	**/
	public double getTransformTargetBBExtension( DrawPointTransformation transform ){
		// The widest styled line extends the fetched area, so a wide line whose centerline lies
		// just outside the view is still drawn.
		return line_style_matcher.getMaxWidth(transform);
	}

	/// rendering //////////////////////////////////////////////////////////////////////

	/** paint all border of lines **/
    public void paintBorders(RenderContext context, RenderEngine engine, DrawPointTransformation transform, int z) {
    	// if empty, skip all
    	if(	line_style_matcher.hasBorder()==false ||									// no border
    		(context.isFastRendering() && border_at_motion==false) ||	// not need while move
    		features.size==0) return;													// no features

        // setup render engine
		setupRenderEngine(context, engine);
    	// For levels above 0 outside fast rendering, caps become butt, so the border stops at the
    	// ends of the segments kept for that level.
    	if(context.isFastRendering()==false && z>0)
	        engine.setJoinCapRule(RenderEngine.JOIN_ROUND, RenderEngine.CAP_BUTT);

		// allocate some usefull geometries
		_geometry1 = DoubleGeometry.allocate();
		// _geometry2 is needed even though borders draw only _geometry1, because fillGeometry may
		// filter level segments into it.
		_geometry2 = DoubleGeometry.allocate();


		// draw features
		synchronized(feature_database){		// lock database

			// Set once before the loop, since every feature below goes through transform.
			transform.setDrawPrecision( draw_precision );
	    	for(int i=0; i<features.size; i++){
	    		// get the feature and its style
	    		Feature feature = (Feature)features.obj[i];
                // Features without level data can only appear at level 0, so they are dropped here
                // before any style lookup.
                if((z != 0) && ((feature.flags & Feature.FLAG_HAS_LEVEL) == 0)) continue;
	            // line_style is reused for each feature and overwritten; a null border_color means
	            // this feature has no border.
	            line_style_matcher.getLineStyle(feature, transform, line_style);
	            if(line_style.border_color == null )
	            	continue;
	            // create geometry at the good level
	            if(!fillGeometry(transform, feature, z))
	            	continue;
	            // Reads line_style and _geometry1 as left by the two calls above, so it is valid
	            // only right after them.
	            paintBorder(context, engine, transform, z);
	        }
	    }
	    
	    // recycle geometries
	    _geometry1.recycle();
	    _geometry1 = null;
	    _geometry2.recycle();
	    _geometry2 = null;
    }

    public void paintBorder(RenderContext context, RenderEngine engine, DrawPointTransformation transform, int z) {
        // The border is drawn with both the line width and border width; the border width is reset
        // to 0 afterwards so later renders on this engine draw no border.
        engine.setPolylineWidth(line_style.width);
        engine.setBorderWidth(line_style.border_width);
        engine.setColor(line_style.border_color);
	    engine.renderGeometry(_geometry1);
	    engine.setBorderWidth(0.0);
    }


    public void paintFills(RenderContext context, RenderEngine engine, DrawPointTransformation transform, int z ) {
    	// if empty, skip all
    	if(	line_style_matcher.hasFill()==false ||			// no fills
    		(context.isFastRendering() && fill_at_motion==false) ||	// not needed while motion
    		features.size==0) return;					//no featuers

		// Fills use the join rule from setupRenderEngine with no cap change, unlike level borders.
		setupRenderEngine(context, engine);
		_geometry1 = DoubleGeometry.allocate();
		_geometry2 = DoubleGeometry.allocate();

		// draw features
		synchronized(feature_database){		// lock database

	    	transform.setDrawPrecision( draw_precision );
	    	for(int i=0; i<features.size; i++){
	    		Feature feature = (Feature)features.obj[i];
                if((z != 0) && ((feature.flags & Feature.FLAG_HAS_LEVEL) == 0)) continue;
	            line_style_matcher.getLineStyle(feature, transform, line_style);
	            if(line_style.fill_color == null )
	            	continue;
	            // Set before building the geometry so paintFill, which does not set a width, draws
	            // at this feature's width.
	            engine.setPolylineWidth(line_style.width);

	            // create geometry
	            if(!fillGeometry(transform, feature, z))
	            	continue;

	            paintFill(context,engine);
	        }

	    }

    	// recycle geometries
    	_geometry1.recycle();
		_geometry1 = null;
    	_geometry2.recycle();
		_geometry2 = null;

    }

	/**
	 * Copies into _geometry2 only the segments whose level equals z; segment i pairs with
	 * segmentProperties[i], and a segment with no "level" uses defLevel. Example: segments at
	 * levels 0, 1 and 0 with z 0 give the first and third segments, joined. Returns false when
	 * nothing is kept.
	 */
	boolean filterGeometry( Feature feature, int defLevel, int z ){
        // get the whole shape geometry
        DoubleGeometry geometry;
        // A DoubleGeometryShape is already a geometry and is read in place; other shapes are
        // expanded into _geometry1, which fillGeometry overwrites only after this returns.
        if(feature.shape instanceof DoubleGeometryShape){
            geometry = (DoubleGeometryShape)feature.shape;
        }else{
            feature.shape.getGeometry(_geometry1);
            geometry = _geometry1;
        }
        // filter level segments
        _geometry2.setSize(0);
        int start = 0;
        // Stops when either the segment properties or the points run out.
        for(int i=0; i<feature.segmentProperties.length && start<geometry.size; i++){
            // The search starts one past start so it finds the start of the following segment.
            int end = geometry.nextSegment(start + 1);
            IntHolder level_holder = (IntHolder)feature.segmentProperties[i].getProperty("level");
            int level = level_holder != null ? level_holder.value : defLevel;
            if(level == z) {
                // appended, since copyFrom would replace the segments copied before
                int size = _geometry2.size;
                // Grows _geometry2 first, then copies x, y and types after the segments already
                // kept.
                _geometry2.setSize(size + end - start);
                System.arraycopy(geometry.x, start, _geometry2.x, size, end - start);
                System.arraycopy(geometry.y, start, _geometry2.y, size, end - start);
                System.arraycopy(geometry.types, start, _geometry2.types, size, end - start);
            }
            start = end;
        }
        return _geometry2.size>0;
    }

	/**
	 * Leaves the feature's screen geometry for level z in _geometry1 and returns false when
	 * nothing of the feature lies at z. Without level data a feature exists only at level 0. With
	 * level data and no segment properties the whole shape sits at the feature's "level", which
	 * defaults to 0. Otherwise the shape is filtered per segment.
	 */
	boolean fillGeometry( DrawPointTransformation transform, Feature feature, int z ){

		if((feature.flags & Feature.FLAG_HAS_LEVEL) == 0) {
            // no level
            if(z == 0)
                transform.transformShape(feature.shape, _geometry1);
            else
                return false;
        } else {
            int defLevel = 0;
            IntHolder level_holder = (IntHolder)feature.properties.getProperty("level");
            if(level_holder != null){
                defLevel = level_holder.value;
            }
            if(feature.segmentProperties == null){
                if(defLevel == z)
                    transform.transformShape(feature.shape, _geometry1);
                else
                    return false;
            }else{
                if(filterGeometry(feature, defLevel, z))
                    transform.transformGeometry(_geometry2, _geometry1);
                else
                    return false;
            }
        }
        return true;

	}

	void paintFill(RenderContext context, RenderEngine engine){

		// The dash distance is relative to line width: distance 2 at width 5 gives 10-pixel
		// dashes.
		if(line_style.dash_distance > 0.0) {
            // With a dash color, the fill color is drawn solid first and the dashes are drawn over
            // it in the dash color; without one, only dashes in the fill color are drawn.
            if(line_style.dash_color != null) {
                engine.setColor(line_style.fill_color);
                engine.renderGeometry(_geometry1);
                engine.setPolylineStyle(RenderEngine.POLYLINE_DASHED);
                engine.setJoinCapRule(RenderEngine.JOIN_BEVEL, RenderEngine.CAP_BUTT);
				engine.setPolylineSegmentLength(line_style.dash_distance * line_style.width);
                engine.setColor(line_style.dash_color);
                engine.renderGeometry(_geometry1);
                // Solid style and round joins are set back so the next feature is not drawn
                // dashed.
                engine.setPolylineStyle(RenderEngine.POLYLINE_NORMAL);
                engine.setJoinRule(RenderEngine.JOIN_ROUND);
            } else {
                engine.setPolylineStyle(RenderEngine.POLYLINE_DASHED);
                engine.setPolylineSegmentLength(line_style.dash_distance * line_style.width);
                engine.setJoinCapRule(RenderEngine.JOIN_BEVEL, RenderEngine.CAP_BUTT);
                engine.setColor(line_style.fill_color);
                engine.renderGeometry(_geometry1);
                // Solid style and round joins are set back so the next feature is not drawn
                // dashed.
                engine.setPolylineStyle(RenderEngine.POLYLINE_NORMAL);
                engine.setJoinRule(RenderEngine.JOIN_ROUND);
            }
        } else {
            engine.setColor(line_style.fill_color);
            engine.renderGeometry(_geometry1);
        }
		
	}
    
    /**
     * Runs when either centers or arrows are styled, and both pass through this one loop.
     */
    public void paintCenters(RenderContext context, RenderEngine engine, DrawPointTransformation transform, int z) {
    	// if empty, skip all
    	if((	context.isFastRendering() &&
    			center_at_motion==false) ||									// not needed while motion
    		(line_style_matcher.hasCenter()==false &&						// no centers and...
			line_style_matcher.hasArrow()==false) || 					 	// no arrows
    		features.size==0){												// no features
    		return;
    	}
        // setup render engine
		setupRenderEngine(context, engine);
        transform.setDrawPrecision( draw_precision );

		// allocate some usefull geometries
    	_geometry1 = DoubleGeometry.allocate();
    	_geometry2 = DoubleGeometry.allocate();
    	// _geometry3 is needed only by paintArrows, but it is allocated for the whole pass.
    	_geometry3 = DoubleGeometry.allocate();

	    // draw features
    	synchronized(feature_database){
    	
    		for(int i=0; i<features.size; i++){
    			Feature feature = (Feature)features.obj[i];
                if((z != 0) && ((feature.flags & Feature.FLAG_HAS_LEVEL) == 0)) continue;
	            line_style_matcher.getLineStyle(feature, transform, line_style);
	            if(line_style.center_color == null && line_style.arrow_color == null)
                    continue;
                // create geometry at the good level
                if(!fillGeometry(transform, feature, z))
                    continue;
                // A center color takes precedence: a feature styled with both a center and arrows
                // gets only the center line.
                if(line_style.center_color != null) {
                    paintCenter(context,engine);
                } else {
                    paintArrows(context,engine);
                }
    		}
        }

	    // free some usefull geometries
    	_geometry1.recycle();
		_geometry1 = null;
    	_geometry2.recycle();
		_geometry2 = null;
    	_geometry3.recycle();
		_geometry3 = null;

    }

	void paintArrows(RenderContext context, RenderEngine engine){

		// save rules
		int joinRule = engine.getJoinRule();
		int capRule = engine.getCapRule();

		// set options
        engine.setJoinCapRule(RenderEngine.JOIN_BEVEL, RenderEngine.CAP_BUTT);
        engine.setColor(line_style.arrow_color);
        engine.setPolylineWidth(line_style.arrow_shaft_width);

        // split into arrow sections
        double tickness = line_style.arrow_width;
        double arrow_length = line_style.arrow_length;
        double shaft_length = line_style.arrow_shaft_length;
        // Splitting starts at offset arrow_length/2; the loop below reads _geometry2 as
        // consecutive point pairs, one pair per arrow section.
        splitLengths[0] = arrow_length + shaft_length;
        splitLengths[1] = line_style.arrow_dist;
		PolylineSplitter.dashPolylines(_geometry1, _geometry2, arrow_length/2.0, false, splitLengths, splitEnabled, false);

    	// draw arrows
        _geometry3.setSize(6);
        _geometry3.types[0] = DoubleGeometry.TYPE_AREA;
        _geometry3.types[1] = DoubleGeometry.TYPE_COORD;
        _geometry3.types[2] = DoubleGeometry.TYPE_COORD;
        _geometry3.types[3] = DoubleGeometry.TYPE_COORD;
        _geometry3.types[4] = DoubleGeometry.TYPE_LINE;
        _geometry3.types[5] = DoubleGeometry.TYPE_COORD;
        double arrow_size2 = arrow_length + shaft_length;
        // ratio is the shaft's share of the section; x3 and y3, the base of the head, lie at that
        // fraction from the start. Example: arrow_length 4 and shaft_length 6 give ratio 0.6, so a
        // section from (0,0) to (10,0) has its base at (6,0).
        double ratio = shaft_length/arrow_size2;
        for(int i=0; i<_geometry2.size; i+=2){
            double x1 = _geometry2.x[i];
            double y1 = _geometry2.y[i];
            double x2 = _geometry2.x[i+1];
            double y2 = _geometry2.y[i+1];
            double dx = x2-x1;
            double dy = y2-y1;
            double section_length = Math.sqrt(dx*dx + dy*dy);
            // Sections no longer than half the arrow are skipped, so arrow_length 4 and
            // shaft_length 6 drop sections of 5 or less; this also keeps section_length above zero for the
            // division below.
            if(section_length<=0.5*arrow_size2)
            	continue;
            double x3 = x2*ratio + x1*(1-ratio);
            double y3 = y2*ratio + y1*(1-ratio);
            // Scales the direction to half the thickness, and (-dy, dx) is its perpendicular.
            // Example: thickness 2 on that section gives head points (6,1), (6.8,0), (6,-1) and
            // tip (10,0), and a shaft from (0,0) to (8,0).
            double scale = 0.5*tickness/section_length;
            dx *= scale;
            dy *= scale;
            _geometry3.x[0] = x3 - dy;
            _geometry3.y[0] = y3 + dx;
            _geometry3.x[1] = 0.8*x3 + 0.2*x2;
            _geometry3.y[1] = 0.8*y3 + 0.2*y2;
            _geometry3.x[2] = x3 + dy;
            _geometry3.y[2] = y3 - dx;
            _geometry3.x[3] = x2;
            _geometry3.y[3] = y2;
            _geometry3.x[4] = x1;
            _geometry3.y[4] = y1;
            _geometry3.x[5] = 0.5*(x3 + x2);
            _geometry3.y[5] = 0.5*(y3 + y2);
            engine.renderGeometry(_geometry3);
        }
        
        // restore rules
		engine.setJoinCapRule(joinRule, capRule);
        
	}

	void paintCenter(RenderContext context, RenderEngine engine){
		// render vector
        engine.setColor(line_style.center_color);
        // Center lines use their own width, drawn over the same geometry as fills.
        engine.setPolylineWidth(line_style.center_width);
		engine.renderGeometry(_geometry1);
	}

	/// labels /////////////////////////////////////////////////////////////////////////

	public void createLabels(RenderContext context, RenderEngine engine, DrawPointTransformation transform, LabelMatcher matcher){
		// if empty, skip all
    	if((	context.isFastRendering() &&
    			label_at_motion==false) || 	// not needed while motion
    		features.size == 0)				//no featuers
    		return;

		// Each generator gets its own pass over all features, with the database locked for each
		// pass.
		int numLabelGenerators = getNumOfLabelGenerators();
		// if no string generator, skip all
    	if(	numLabelGenerators == 0)				//no label generator
    		return;

        transform.setDrawPrecision( draw_precision );

    	// allocated needed geometries
    	_geometry1 = DoubleGeometry.allocate();
    	_geometry2 = DoubleGeometry.allocate();

		// for each label generator
		for(int co=0; co<numLabelGenerators; co++){
			// get the generater entry
			FeatureLabelGeneratorEntry generator_entry = getLabelGeneratorEntry(co, transform.detail_ppu);
			// A generator entry can be absent at this detail_ppu, and its labels are then skipped.
			if(generator_entry==null)
				continue;
			FeatureStringFactory str_fac = generator_entry.strFactory;
			LabelGenerator generator = generator_entry.generator;

			// draw features
			synchronized(feature_database){		// lock database

	    		for(int i=0; i<features.size; i++){
	    			// get the feature
	    			Feature feature = (Feature)features.obj[i];
	    			String txt = str_fac.getString(feature);
	    			// A null string from the factory means this feature gets no label from this
	    			// generator.
	    			if(txt != null){
                        createLabels( context, engine, transform, matcher, generator, feature, txt );
					}
				}
			}
        }

    	// recycle geometries
    	_geometry1.recycle();
		_geometry1 = null;
    	_geometry2.recycle();
		_geometry2 = null;
	}

    /**
     * Rejects empty labels and labels the generator refuses before doing any geometry work.
     */
    void createLabels(RenderContext context, RenderEngine engine, DrawPointTransformation transform, LabelMatcher matcher, LabelGenerator label_generator, Feature feature, String label) {
        // validate
        if((label == null) ||
            (label.length() == 0) ||
            (label_generator.validLabel(label) == false))
            return;

        // get style
        line_style_matcher.getLineStyle(feature, transform, line_style);

        PerspectiveMatrix matrix = engine.getMatrix();
        
        // With a perspective matrix the shape is projected in _geometry2 and then clipped into
        // _geometry1; without one it is transformed straight into _geometry1.
        if(matrix != null) {
            transform.transformShape(feature.shape, _geometry2);
            matrix.apply(_geometry2);
            transform.getClippingEngine().clip(_geometry2, _geometry1);
        } else {
            transform.transformShape(feature.shape, _geometry1);
        }

        // The line width is divided by magnification before it is passed to the generator.
        label_generator.startLabeling(
            context, engine, transform, _geometry1, label,
            line_style.width / transform.magnification
        );

        matcher.addFirstMatching(label_generator);
    }

	/// selection //////////////////////////////////////////////////////////////////////

	public Feature getFeatureAt(RenderContext context, RenderEngine engine, DrawPointTransformation transform, double x, double y) {

		transform.setDrawPrecision( draw_precision );
		// get the selection tolerence in screen pixel
		double min_dist = line_style_matcher.getMaxWidth(transform);

		// select features inside tolerence
		BoundingRegion bb = new BoundingRegion();
		// A square of side 2*min_dist centered on the point is mapped back to map coordinates, and
		// each selector is clipped to it so only nearby features are enumerated.
		transform.inverseTransformBoundingBox(new BoundingBox(x-min_dist, y-min_dist, 2*min_dist, 2*min_dist), bb);
		FeatureSelector[] selectors = getFeatureSelectors(transform);
		for(int i=0;i<selectors.length;i++){
			selectors[i].bounding_boxes.clip(bb);
		}

		// tmpGeo is recycled on every return path below.
		DoubleGeometry tmpGeo = DoubleGeometry.allocate();
		synchronized(feature_database){
			FeatureEnumeration features = feature_database.getFeatures(selectors);
			if(features == null) {
				tmpGeo.recycle();
				return null;
			}
			// for each feature
			while(true){
				// get the feature
				Feature feature = features.nextFeature();
				if(feature==null)
					break;
				line_style_matcher.getLineStyle(feature, transform, line_style);
				double distance = getDistance(context,transform,feature.shape,x,y,tmpGeo);
				// use it if it matches
				if(distance!=Double.MAX_VALUE && distance<=line_style.width/2){
					// return the selected feature
					tmpGeo.recycle();
					return feature;
				}
			}
		}
		tmpGeo.recycle();
		return null;
	}

	protected double getDistance(RenderContext context, DrawPointTransformation transform, Shape shape, double x, double y, DoubleGeometry tmpGeo){
		// transform the shape into the computation geometry
		transform.transformShape(shape, tmpGeo);
		// The shape is measured after the same transform as drawing, so the distance is in the
		// same units as x and y.
		return GeometryUtils.getGeometryDistance(tmpGeo, false, true, false, x, y);
	}



}
