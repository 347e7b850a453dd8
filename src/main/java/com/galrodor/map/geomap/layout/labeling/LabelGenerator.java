package com.galrodor.map.geomap.layout.labeling;

import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.RenderFont;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.Initializable;
import com.galrodor.sdf.SDFNode;
import com.galrodor.sdf.util.SDFPool;
import com.galrodor.sdf.util.SDFStringTokenizer;
import com.galrodor.sdf.util.WildcardMatcher;

import java.util.Vector;

/**
 * Basic class for elements which provide labels for a specific geometry. These labels are usually added to a label manager for later paintin. They may provide interfaces for wildcard exclusion filter or different spacings between labels provided by the same generator.
 * 
 * 
 */
public abstract class LabelGenerator extends LabelTag implements Initializable
	{
	/** TYPE_RECT_COORD type constant for rectangular coordinates. */
	public static final byte			TYPE_RECT_COORD			= 10;

	/**
	 * Null until init or setFont runs, and startLabeling dereferences it.
	 */
	protected FontList	label_font_list;

	/**
	 * Handle the exclusion of labels matching a set of wildcard expressions.
	 */
	protected Vector	exclude_labels_matcher	= new Vector();

	/**
	 * Wether duplicates of a label are suppressed by this label generator.
	 */
	protected boolean	noDuplicateLabel	= false;
	
	/**
	 * Initialize the label generator. It expects the following properties:
	 * <ul>
	 * <li><b>excludeLabel</b> the comma delimited list of wildcard expressions which describe which labels to hide</li>
	 * <li><b>sameGeneratorSameLabelDistance</b> the distance to labels with the same text from the same generator (default 0)</li>
	 * <li><b>sameGeneratorDistance</b> the distance to labels from the same generator (default 0)</li>
	 * <li><b>otherDistance</b> the same as for {@link #other_distance} (default 0)</li>
	 * <li><b>duplicateLabel</b> flag whether one label could be placed more than once (default true)</li>
	 * </ul>
	 * The font properties are read by {@link FontList}.
	 * 
	 * @param props
	 *            the SDF properties of the label generator
	 * @param locator
	 *            the stream locator for reading additionally needed files like models
	 * @throws Exception
	 *             if the initialization fails for some reason; the actual exception should contain further details
	 */
	public void init(SDFNode props, StreamLocator locator) throws Exception
		{
		/// get the excludeLabel list
		String exclude_str = props.getString("excludeLabel", null);
		if(exclude_str != null)
			{
			// The pooled tokenizer is returned once all tokens are read.
			SDFStringTokenizer tok = SDFPool.borrowSDFStringTokenizer();
			tok.reset(exclude_str, ",");
			while(tok.hasMoreTokens())
				{
				// Each comma-separated token becomes its own matcher, and one match anywhere
				// excludes a label.
				WildcardMatcher matcher = new WildcardMatcher(tok.nextToken());
				exclude_labels_matcher.addElement(matcher);
				}
			SDFPool.returnSDFStringTokenizer(tok);
			}

		// get the distance values
		same_tag_same_label_distance = props.getDouble("sameGeneratorSameLabelDistance", 0);
		same_tag_distance = props.getDouble("sameGeneratorDistance", 0);
		other_distance = props.getDouble("otherDistance", 0);

		/// get the duplicate label flag
		if(!props.getBoolean("duplicateLabel", true))
			{
			// With duplicateLabel false, the same text from this generator must keep an unlimited
			// distance, so it is placed at most once per layout.
			this.same_tag_same_label_distance = Double.MAX_VALUE;
			}

		// load the font list
		label_font_list = new FontList(props);
		}

	public void setFont(RenderFont font)
		{
		// This replaces any list from init with one font for all sizes and PPUs.
		label_font_list = new FontList();
		label_font_list.setSingleFont(font);
		}

	/**
	 * (Extension) A label is valid if it was not specified to be excluded (by the SDF property excludeLabel)
	 * 
	 * @param label
	 *            the label to check for validness
	 * @return <code>true</code> if the the label is valid
	 */
	public boolean validLabel(String label)
		{
		// With no exclusion patterns every label is valid.
		for(int co = 0; co < exclude_labels_matcher.size(); co++)
			{
			WildcardMatcher matcher = (WildcardMatcher)exclude_labels_matcher.elementAt(co);
			if(matcher.matches(label))
				return false;
			}

		return true;
		}

	/**
	 * (Extension) Start labeling for a specific geometry and label text. In the extension this will set the next suitable font. There is no need to override this method, but may be if necessary.
	 * 
	 * @param context
	 *            the rendering context
	 * @param engine
	 *            the rendering engine
	 * @param transform
	 *            the transformation to which the label to create applies
	 * @param geometry
	 *            the geometry which is to be labeled
	 * @param label
	 *            the label of the geometry
	 * @param size
	 *            the size of the geometry for which the label is to be placed
	 */
	public void startLabeling(RenderContext context, RenderEngine engine, DrawPointTransformation transform, DoubleGeometry geometry, String label, double size)
		{
		final RenderFont font = label_font_list.getFont(size / transform.magnification, transform);
		// If no font covers the size, the abstract startLabeling is not called for this geometry.
		if(font != null)
			{
			this.startLabeling(context, engine, geometry, label, font);
			}
		
		}

	/**
	 * Return the next label of this label generator for the object for which labeling was started by calling the startLabeling method.
	 * 
	 * @param predecessor
	 *            the label returned before by this generator, or <code>null</code>
	 * @return the next label which was generated by this generator or null if there is no further label
	 */
	public abstract Label nextLabel(Label predecessor);

	/**
	 * Finish label generation. This lets this generator free all memory which was needed for creating the label for the currently loaded geometry.
	 */
	public abstract void finishLabeling();

	protected abstract void startLabeling(RenderContext context, RenderEngine engine, DoubleGeometry geometry, String label, RenderFont font);


	/**
	 * This method should be called to free all allocated resources like shared buffers, etc.
	 */
	public void dispose()
		{
		
		}
	}
