package com.galrodor.map.geomap.layout.street;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureDatabase;
import com.galrodor.map.geomap.feature.FeatureEnumeration;
import com.galrodor.map.geomap.feature.FeatureSelector;
import com.galrodor.map.geomap.feature.FeatureSorter;
import com.galrodor.map.geomap.feature.FeatureStringFactory;
import com.galrodor.map.geomap.feature.loader.FeatureLoadRequest;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.BoundingRegion;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.DoublePointBuffer;
import com.galrodor.map.geomap.geo.Interval;
import com.galrodor.map.geomap.layout.labeling.LabelGenerator;
import com.galrodor.map.geomap.layout.labeling.LabelGeneratorMap;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.util.buffer.ObjectBuffer;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.SDFUtil;
import com.galrodor.sdf.SDFNode;
import com.galrodor.sdf.util.SDFPool;
import com.galrodor.sdf.util.SDFStringTokenizer;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A vectorial layer based on FeatureDatabase.
 */
public class StreetMapLayerFeature extends MapLayer implements StreetMapLayerDatabase {
	/**
	 * The currently registered feature selectors
	 */
	protected FeatureSelector[] feature_selectors = null;
	/**
	 * The feature selectors (adjusted to current state)
	 */
	protected FeatureSelector[] feature_selectors_adjusted = null;
	/**
	 * The label generator map
	 */
	protected LabelGeneratorMap label_generator_map = null;
	/**
	 * The table of available label generators for selected features
	 */
	protected Vector label_generators = new Vector();
	/**
	 * The name of the tooltip generator.
	 */
	protected String tooltip_generator_name = null;
	/**
	 * The key under which the tooltip text can be found.
	 */
	protected String tooltip_key = null;
	/**
	 * The properties of the features which should be loaded.
	 */
	protected Vector properties_to_load = new Vector();
	/**
	 * The feature database
	 */
	protected FeatureDatabase feature_database = null;
	/**
	 * The current view of requested features
	 */
	protected ObjectBuffer features = new ObjectBuffer();
	/**
	 * The property which sorts the labels
	 */
	String label_order_property = null;
	/**
	 * A flag which indicates that the originally obtained features are sorted
	 */
	protected boolean sorted = false;
	/**
	 * The feature sorter - sorts the features according to their property
	 */
	FeatureSorter sorter = null;
	/**
	 * The sorted features in the current view for label placement
	 */
	protected ObjectBuffer sorted_features = new ObjectBuffer();
	/**
	 * The allowed density of features in the view; 0 disables the limit
	 */
	double featureDensity = 0.0;

	/**
	 * Initialize this layer. Mainly set up the feature selectors from the properties.
	 *
	 * @param props the properties of the map layer
	 * @param locator the locator where the map layer is placed
	 */
	@Override
	public void init(SDFNode props, StreamLocator locator) throws Exception {
		super.init(props, locator);

		// Without a features node the layer selects nothing. Label ordering and featureDensity
		// then keep their defaults.
		SDFNode features_props = props.getSDFNode("features", null);
		if (features_props == null) {
			setFeatureSelectors(
				new FeatureSelector[] { });
		}
		else {
			FeatureSelector[] selectors;
			String type_str = features_props.getString("type", null);
			// Each comma separated type becomes its own selector. loadProperties is only read in
			// this branch, not with a single pattern.
			if (type_str != null) {
				SDFStringTokenizer tokenizer = SDFPool.borrowSDFStringTokenizer();
				tokenizer.reset(type_str, ",");
				int type_num = tokenizer.countTokens();

				selectors = new FeatureSelector[type_num];
				for (int i = 0; i < type_num; i++) {
					selectors[i] = new FeatureSelector();
					selectors[i].type_pattern = tokenizer.nextToken();
				}

				// get the requested properties for the selected features
				String load_props = features_props.getString("loadProperties", null);
				if (load_props != null) {
					tokenizer.reset(load_props, ",");
					while (tokenizer.hasMoreTokens()) {
						addPropertyToLoad(tokenizer.nextToken());
					}
				}
				SDFPool.returnSDFStringTokenizer(tokenizer);
			}
			else { // otherwise use a single selector pattern
				String pattern_str = features_props.getString("pattern");
				selectors = new FeatureSelector[] { new FeatureSelector() };
				selectors[0].setPattern(pattern_str);
			}
			setFeatureSelectors(selectors);

			// specify the property which orders the features in the layer
			label_order_property = props.getString("labelOrderProperty", null);
			if (label_order_property != null) {
				String label_order_type = props.getString("labelOrderType", null);
				int order_type = 0;
				// A labelOrderType must be given whenever labelOrderProperty is. It must start
				// with "integer" (type 1) or "float" (type 2). A value ending in "up", such as
				// "integer_up", sets the sorter's up flag.
				if (label_order_type.startsWith("integer")) {
					order_type = FeatureSorter.TYPE_INTEGER;
				}
				else if (label_order_type.startsWith("float")) {
					order_type = FeatureSorter.TYPE_FLOAT;
				}
				else {
					props.throwException("unknown order type '" + label_order_type + "'");
				}
				boolean label_order_up = label_order_type.endsWith("up");

				sorter = new FeatureSorter(label_order_property, order_type, label_order_up);
				// The ordering property must be loaded with the features so the sorter can read
				// it.
				addPropertyToLoad(label_order_property);
			}
			else {
				sorter = null;
			}

			// ----- draw only a small amount of features
			featureDensity = props.getDouble("featureDensity", 0.0);
		}
	}

	public void setFeatureSelectors(FeatureSelector[] selectors) {
		feature_selectors = selectors;
		// The adjusted copies are only placeholders; preparePaint fills them before use.
		feature_selectors_adjusted = new FeatureSelector[feature_selectors.length];
		for (int i = 0; i < feature_selectors_adjusted.length; i++) {
			feature_selectors_adjusted[i] = new FeatureSelector();
		}
	}

	@Override
	public void clearMemory(DrawPointTransformation transform) {
		// New buffers are assigned instead of clearing the old ones, which drops the references to
		// their storage.
		features = new ObjectBuffer();
		sorted_features = new ObjectBuffer();
	}

	/**
	 * Sets the feature database of this layer.
	 *
	 * @param database the feature database
	 */
	@Override
	public void setFeatureDatabase(FeatureDatabase database) {
		feature_database = database;
	}

	/**
	 * The returned selectors are fresh copies, so adjusting them leaves the registered selectors
	 * untouched.
	 */
	public FeatureSelector[] getFeatureSelectors(DrawPointTransformation transform) {
		FeatureSelector[] result = new FeatureSelector[feature_selectors.length];
		for (int i = 0; i < feature_selectors.length; i++) {
			result[i] = new FeatureSelector(feature_selectors[i]);
			adjustFeatureSelector(transform, result[i]);
		}
		return result;
	}

	public FeatureLoadRequest[] getFeatureLoadRequests(DrawPointTransformation transform) {
		FeatureLoadRequest[] result = new FeatureLoadRequest[feature_selectors.length];
		for (int i = 0; i < feature_selectors.length; i++) {
			result[i] = new FeatureLoadRequest(feature_selectors[i]);
			adjustFeatureLoadRequest(transform, result[i]);
		}
		return result;
	}

	/**
	 * A selector that already has bounding boxes is narrowed to the extended view. Otherwise it
	 * takes the view boxes as they are. min_bb is one pixel in source units: ppu 4 gives 0.25.
	 */
	protected void adjustFeatureSelector(DrawPointTransformation transform, FeatureSelector selector) {
		BoundingRegion bb = transform.getExtendedSourceBoundingBoxes();
		double ppu = transform.readonly_ppu;
		double min_bb = 1 / ppu;

		if (selector.bounding_boxes == null) {
			selector.setBoundingBoxes(bb);
		}
		else {
			selector.bounding_boxes.clip(bb);
		}
		selector.pixel_per_unit = ppu;
		selector.precision = ppu / transform.quality;
		selector.min_bb_width = min_bb;
		selector.min_bb_height = min_bb;
	}

	protected void adjustFeatureLoadRequest(DrawPointTransformation transform, FeatureLoadRequest request) {
		adjustFeatureSelector(transform, request);
		request.load_shape = true;
		// The property list is copied when the request is built; properties added later are
		// missing from this request.
		request.load_properties = new String[properties_to_load.size()];
		for (int j = 0; j < request.load_properties.length; j++) {
			request.load_properties[j] = (String)properties_to_load.elementAt(j);
		}
	}

	public FeatureEnumeration getFeatures(DrawPointTransformation transform) {
		return feature_database.getFeatures(getFeatureSelectors(transform));
	}

	/**
	 * Always returns null; this layer offers no hit testing.
	 */
	public Feature getFeatureAt(RenderContext context, RenderEngine engine, DrawPointTransformation transform, double x, double y) {
		return null;
	}

	@Override
	public void preparePaint(RenderContext context, RenderEngine engine, DrawPointTransformation transform) {
		// adjust all feature selectors first
		for (int i = 0; i < feature_selectors.length; i++) {
			// The adjusted selectors are preallocated by setFeatureSelectors and refilled on each
			// paint. Both arrays must therefore keep the same length.
			feature_selectors_adjusted[i].copyFrom(feature_selectors[i]);
			adjustFeatureSelector(transform, feature_selectors_adjusted[i]);
		}

		feature_database.getFeatures(feature_selectors_adjusted, features);

		// ----------------------------------------------------
		// drop all features if more than the allowed number lie in the view
		if (featureDensity > 0.0) {
			BoundingBox bb = transform.getTargetBoundingBox();
			// The limit grows with the mean view side and shrinks with magnification, truncated to
			// int. For example, dx=800, dy=600, density 0.1 and magnification 1 give
			// (1400*0.5*0.1)/1 = 70 features.
			int maxFeatures = (int)((bb.dx + bb.dy)* 0.5 * featureDensity / transform.magnification);
			DoubleGeometry geometry = null;
			BoundingRegion region = transform.getSourceBoundingBoxes();

			int count = 0;
			// Only features whose shape lies in the unextended source region are counted. Features
			// loaded through the extended boxes but lying outside the view do not count toward the
			// limit.
			for (int i = 0; i < features.size; i++) {
				Feature feature = (Feature)features.obj[i];
				if (feature.shape instanceof DoublePointBuffer) {
					if (region.containsPoint((DoublePointBuffer)feature.shape)) {
						count++;
					}
				}
				else {
					// The geometry is allocated only when the first non-point shape appears, and
					// is then reused for every later one.
					if (geometry == null) geometry = DoubleGeometry.allocate();
					feature.shape.getGeometry(geometry);
					if (region.containsPoint(geometry)) {
						count++;
					}
				}

				// Once the count passes the limit, the whole view is emptied rather than thinned.
				// The early return skips the z-level pass below, so nothing is painted for this
				// layer.
				if (count > maxFeatures) {
					features.clear();
					if (geometry != null) {
						geometry.recycle();
					}
					return;
				}
			}
			if (geometry != null) {
				geometry.recycle();
			}
		}

		// ----------------------------------------------------
		resetZLevel();

		// Z-levels are gathered only from the features that survived the density check.
		for (int i = 0; i < features.size; i++) {
			Feature feature = (Feature)features.obj[i];
			addZLevel(feature.getLevel());
		}
	}

	/**
	 * Paints the given bounding box.
	 */
	public void paintBoundingBox(RenderEngine engine, DrawPointTransformation transform, BoundingBox bb) {
		DoublePoint p1 = new DoublePoint(bb.x, bb.y);
		DoublePoint p2 = new DoublePoint(bb.x + bb.dx, bb.y + bb.dy);

		// transform the coordinates to the target
		transform.transform(p1);
		transform.transform(p2);

		// The transform may reverse an axis, so the corners are reordered to give a rectangle with
		// non-negative width and height.
		int x1 = (int)((p1.x < p2.x) ? p1.x : p2.x);
		int y1 = (int)((p1.y < p2.y) ? p1.y : p2.y);
		int x2 = (int)((p1.x > p2.x) ? p1.x : p2.x);
		int y2 = (int)((p1.y > p2.y) ? p1.y : p2.y);

		engine.setColor(RenderColor.RED);
		engine.renderRectangle(x1, y1, x2 - x1, y2 - y1);
	}

	/*
	 * ---------------------------------------------------------------------------------------------------
	 *                                  label management here
	 * ---------------------------------------------------------------------------------------------------
	 */

	/**
	 * Adds a new LabelGenerator to the layer.
	 *
	 * @param key the label text pattern
	 * @param generator the generator
	 */
	public void addLabelGenerator(String key, LabelGenerator generator) {
		FeatureLabelGeneratorEntry entry = new FeatureLabelGeneratorEntry(key, generator);
		addFeatureLabelGeneratorEntry(entry);
	}

	/**
	 * returns number of available label generators for this layer
	 */
	protected int getNumOfLabelGenerators() {
		return label_generators.size();
	}

	/**
	 * returns the Nth label generator for this layer
	 */
	protected FeatureLabelGeneratorEntry getLabelGeneratorEntry(int index, double ppu) {
		FeatureLabelGeneratorEntry generator_item = (FeatureLabelGeneratorEntry)label_generators.elementAt(index);
		// A null slot marks a generator that was not found earlier. It stays null, so the warning
		// is printed only once.
		if (generator_item != null && generator_item.isVisible(ppu)) {
			if (generator_item.generator == null) {
				// Without a map the entry is left in place, so a later call after initLabeling can
				// still resolve it.
				if (label_generator_map == null) {
					generator_item = null;
				}
				else {
					LabelGenerator generator = label_generator_map.getLabelGenerator(generator_item.generatorName);
					if (generator == null) {
						Debug.warning(" label generator " + generator_item.generatorName + " not found");
						label_generators.setElementAt(null, index);
						generator_item = null;
					}
					else {
						generator_item.generator = generator;
					}
				}
			}
		}
		else {
			generator_item = null;
		}
		return generator_item;
	}

	/**
	 * Initializes the label generators from the SDF node.
	 *
	 * @param props the layer properties containing the labelGenerator node
	 * @param labelGenerators a map containing the available label generators
	 */
	public void initLabeling(SDFNode props, LabelGeneratorMap labelGenerators) throws Exception {
		label_generator_map = labelGenerators;
		SDFNode label_props = props.getSDFNode("labelGenerator", null);

		if (label_props != null) {
			Enumeration keys = label_props.getKeys();
			while (keys.hasMoreElements()) {
				String key = (String)keys.nextElement();
				FeatureLabelGeneratorEntry entry =
					new FeatureLabelGeneratorEntry(label_props.getSDFNode(key));
				addFeatureLabelGeneratorEntry(entry);
				// The properties used by the label text are loaded with the features. Each
				// labelGenerator node needs a key or a text, or strFactory stays null.
				addPropertiesToLoad(entry.strFactory.getProperties());
			}
		}
	}

	protected void addFeatureLabelGeneratorEntry(FeatureLabelGeneratorEntry entry) {
		// insert entry according to its priority
		int size = label_generators.size();
		int index;
		// Entries stay sorted by descending priority. The strict comparison places a new entry
		// after existing ones of equal priority, so those keep their insertion order.
		for (index = 0; index < size; index++) {
			FeatureLabelGeneratorEntry e = (FeatureLabelGeneratorEntry)label_generators.elementAt(index);
			if (e != null && e.priority < entry.priority) break;
		}
		label_generators.insertElementAt(entry, index);
	}

	/**
	 * Adds all properties from the enumeration to the list of properties
	 * which should be loaded.
	 *
	 * @param properties the properties
	 */
	protected void addPropertiesToLoad(Enumeration properties) {
		while (properties.hasMoreElements()) {
			String property = (String)properties.nextElement();
			addPropertyToLoad(property);
		}
	}

	/**
	 * Adds this property to the list of properties which will be loaded
	 * with the objects (e.g. description texts, ...).
	 *
	 * @param property a feature property.
	 */
	public void addPropertyToLoad(String property) {
		// Duplicates are skipped, so each property is requested once.
		if (properties_to_load.indexOf(property) < 0) {
			properties_to_load.addElement(property);
		}
	}

	/**
	 * An internal class for maintaining which LabelGenerator to use depending on visibility
	 */
	class FeatureLabelGeneratorEntry {
		FeatureStringFactory strFactory = null;
		String generatorName = null;
		LabelGenerator generator = null;
		Interval ppu_interval = null;
		int priority = 0;

		public FeatureLabelGeneratorEntry(SDFNode props) throws Exception {
			String key = props.getString("key", null);
			if (key != null) {
				strFactory = new FeatureStringFactory("${"+key+"}");
			}
			String text_pattern = props.getString("text", null);
			// When both key and text are given, text wins.
			if (text_pattern != null) {
				strFactory = new FeatureStringFactory(text_pattern);
			}
			generatorName = props.getString("generator");
			ppu_interval = SDFUtil.getInterval(props, "visibility", null);
			priority = props.getInteger("priority", 0);
		}

		public FeatureLabelGeneratorEntry(String labelText, LabelGenerator generator) {
			strFactory = new FeatureStringFactory(labelText);
			this.generator = generator;
		}

		public boolean isVisible(double ppu) {
			// Entries without a visibility interval are visible at every scale.
			return (ppu_interval == null) ? true : ppu_interval.inside(ppu);
		}
	}
}
