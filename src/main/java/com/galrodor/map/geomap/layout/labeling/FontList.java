package com.galrodor.map.geomap.layout.labeling;

import com.galrodor.map.geomap.geo.Interval;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.render.RenderFont;
import com.galrodor.map.geomap.util.buffer.ObjectBuffer;
import com.galrodor.map.geomap.util.sdf.SDFUtil;
import com.galrodor.sdf.SDFNode;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class manages a list of fonts, each of wich can have a size or PPU interval where it is valid in order to map a set of fonts to zoom factors.
 * 
 * 
 */
public class FontList
	{
	/**
	 * Entries are searched in insertion order, and the first entry whose intervals match wins in
	 * getFont.
	 */
	ObjectBuffer	font_entries	= new ObjectBuffer();

	/**
	 * Create an empty font list. Fonts can be added afterwards, e.g. by calling {@link #setSingleFont(RenderFont)}.
	 */
	public FontList()
		{
		}

	/**
	 * Basic constructor which requires the initialization parameters as an argument. This is equivalent to the call of {@link #init(SDFNode)} right after creating the object.
	 * 
	 * @throws Exception
	 *             if the initialization fails for some reason; the actual exception should contain further details
	 */
	public FontList(SDFNode props) throws Exception
		{
		init(props);
		}

	/**
	 * Initialization function with SDF node argument list. If properties define a font list, this font list is instanciated. If it is a single font, a font list equivalent to one from a call to {@link #setSingleFont(RenderFont)} is created. These are the properties which should be provided:
	 * <ul>
	 * <li><b>fontList</b> A list containing a sub vector for each font which of the following properties:
	 * <ul>
	 * <li><b>size</b> an interval for the sizes which are supported by the font; optional
	 * <li><b>ppu</b> an interval for the PPU values which are supported by the font; optional
	 * <li><b>font</b> the font with the family, style and size which has to be rendered for this range of sizes or PPUs
	 * </ul>
	 * <li><b>fontAuto</b> if no font list is defined, auto generation will be used if this block is defined. It supports the following properties:
	 * <ul>
	 * <li><b>minSize</b> an integer value for the minimum size of the text
	 * <li><b>maxSize</b> an integer value for the maximum size of the text
	 * <li><b>stepSize</b> the increase of the text size in a single step from minimum to maximum size (default 1)
	 * <li><b>widthScale</b> if the generatd font intervas do not fit to the given text metric, the scaling can be changed with this property (default 1.0)
	 * <li><b>font</b> the base font whose family and style are used for the sizes above
	 * </ul>
	 * <li><b>font</b> if neither "fontList" nor "fontAuto" is defined, this single font is used
	 * </ul>
	 * 
	 * @param props
	 *            the SDF node parameter list of the initializer
	 * @throws Exception
	 *             if the initialization fails for some reason; the actual exception should contain further details
	 */
	private void init(SDFNode props) throws Exception
		{
		/// get font list or font properties
		Vector font_list_props = props.getVector("fontList", null);
		// fontList takes precedence over fontAuto, which takes precedence over the single font.
		if(font_list_props != null)
			{
			initFontList(font_list_props);
			}
		else
			{
			SDFNode font_auto = props.getSDFNode("fontAuto", null);
			if(font_auto != null)
				{
				initFontAuto(font_auto);
				}
			else // single font
				{
				setSingleFont(SDFUtil.getFont(props, "font"));
				}
			}
		}

	/** Initialize a font list */
	private void initFontList(Vector props) throws Exception
		{
		// build a list of font entries
		Enumeration keys = props.elements();
		while(keys.hasMoreElements())
			{
			final SDFNode sub_props = (SDFNode)keys.nextElement();
			final FontEntry fontEntry = new FontEntry();
			fontEntry.init(sub_props);
			// An entry without a font is passed to sub_props.throwException and is not added to
			// the list.
			if(fontEntry.font != null)
				{
				font_entries.addObject(fontEntry);
				}
			else
				{
				sub_props.throwException("no font defined");
				}
			}
		}

	/** Initialize the font list by autoscaling */
	private void initFontAuto(SDFNode props) throws Exception
		{
		// get min/max size
		final int minSize = props.getInteger("minSize");
		final int maxSize = props.getInteger("maxSize");
		final int stepSize = props.getInteger("stepSize", 1);
		final double autoScale = props.getDouble("widthScale", 1.0);
		final RenderFont font = SDFUtil.getFont(props, "font");

		// empty interval
		if(minSize > maxSize)
			{
			// With minSize greater than maxSize no entry is added, so getFont returns null for
			// every size.
			return;
			}
	
		// single font
		if(minSize == maxSize)
			{
			// A single entry with no interval matches every size and PPU.
			font_entries.addObject(new FontEntry(new RenderFont(font.getFamily(), font.getStyle(), minSize)));
			return;
			}

		// build the minimum entry
		RenderFont tmp_font = new RenderFont(font.getFamily(), font.getStyle(), minSize);
		FontEntry fontEntry = new FontEntry(tmp_font);
		// The smallest font covers everything from 0 up to minSize/autoScale.
		fontEntry.setSizeInterval(0, minSize / autoScale);
		font_entries.addObject(fontEntry);

		// stepSize must be positive, otherwise this loop never ends. Font size co covers
		// (co-stepSize)/autoScale to co/autoScale. For min 8, max 12, step 2 and scale 1 this
		// gives 8:[0,8], 10:[8,10], 12:[10,MAX]. Shared endpoints go to the smaller font because
		// it comes first.
		for(int co = minSize + stepSize; co < maxSize; co += stepSize)
			{
			final double minu = (double)(co - stepSize) / autoScale;
			final double maxu = (double)co / autoScale;
			tmp_font = new RenderFont(font.getFamily(), font.getStyle(), co);
			fontEntry = new FontEntry(tmp_font);
			fontEntry.setSizeInterval(minu, maxu);
			font_entries.addObject(fontEntry);
			}

		// build the maximum entry
		tmp_font = new RenderFont(font.getFamily(), font.getStyle(), maxSize);
		fontEntry = new FontEntry(tmp_font);
		// The start depends only on maxSize-stepSize. When the range is not a multiple of stepSize
		// it overlaps the last loop entry; for min 8, max 11, step 2 it is [9,MAX] after
		// 10:[8,10], and the earlier entry wins.
		fontEntry.setSizeInterval((double)(maxSize - stepSize) / autoScale, Double.MAX_VALUE);
		font_entries.addObject(fontEntry);
		}

	/**
	 * Replace the font list by a single font which is used for all sizes and PPUs.
	 */
	public void setSingleFont(RenderFont font)
		{
		// This drops every entry, including those built from fontList or fontAuto.
		font_entries.clear();
		font_entries.addObject(new FontEntry(font));
		}

	/**
	 * Return the actual font for the specified size and transformation scale.
	 * 
	 * @param size
	 *            the original size of the font
	 * @param transform
	 *            the transformation to which the font size applies
	 * @return the font or <code>null</code> if no font available for the size
	 */
	public RenderFont getFont(double size, DrawPointTransformation transform)
		{
		int i;
		// Size and PPU are divided by the magnification so the intervals are compared in
		// unmagnified units.
		double act_size = size / transform.magnification;
		double ppu = transform.readonly_ppu / transform.magnification;

		for(i = 0; i < font_entries.size; i++)
			{
			// take the first font that fits the size and ppu. if the whole object has to be magnified, the applied font is scaled below
			final FontEntry fontEntry = (FontEntry)font_entries.obj[i];
			Interval interval = fontEntry.size_interval;
			// Bounds are inclusive, a null interval means no limit, and because of the negated
			// tests a NaN value counts as inside.
			if(interval == null || (!(act_size > interval.max) && !(act_size < interval.min)))
				{
				interval = fontEntry.ppu_interval;
				if(interval == null || (!(ppu > interval.max) && !(ppu < interval.min)))
					{
					double transform_mag = transform.magnification;

					// handle magnification
					if(transform_mag == 1.0)
						{
						return fontEntry.font;
						}
					else
						{
						// re-acquire font
						if(transform_mag != fontEntry.magnification)
							{
							fontEntry.mag_font = new RenderFont(fontEntry.font.getFamily(), fontEntry.font.getStyle(), (int)(fontEntry.font.getSize() * transform_mag));
							fontEntry.magnification = transform_mag;
							}

						// return magnified font
						return fontEntry.mag_font;
						}
					}
				}
			}

		// Also reached when the list is empty.
		return null;
		}
	
	/** A font entry for for a specific interval of sizes or PPUs */
	private class FontEntry
		{
		private Interval	size_interval	= null;	// the interval of sizes for which this font is used
		private Interval	ppu_interval	= null;	// the interval of PPU values for which this font is used
		RenderFont			font			= null;	// the font which is used for this interval of sizes

		/**
		 * The pair 1.0/null is never read, because a magnification of 1.0 returns font directly.
		 */
		double				magnification	= 1.0;	// a cached magnification value for the mag_font
		RenderFont			mag_font		= null;	// the magnified version of the font

		FontEntry()
			{
			}

		FontEntry(RenderFont argFont)
			{
			font = argFont;
			}

		void init(SDFNode props) throws Exception
			{
			size_interval = SDFUtil.getInterval(props, "size", null);
			ppu_interval = SDFUtil.getInterval(props, "ppu", null);
			font = SDFUtil.getFont(props, "font");
			}

		void setSizeInterval(double min, double max)
			{
			size_interval = new Interval(min, max);
			}
		}
	}
