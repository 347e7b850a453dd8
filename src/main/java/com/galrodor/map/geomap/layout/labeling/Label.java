package com.galrodor.map.geomap.layout.labeling;

import com.galrodor.map.geomap.render.RenderEngine;

public abstract class Label extends LabelConstraint implements com.galrodor.map.geomap.util.Comparable
	{
	/** the String segment for this label which has to be painted */
	protected String	text		= null;
	/** a reference to the tag which generated this label */
	protected LabelTag	tag			= null;
	/** the priority of the label */
	protected double	priority	= 0;

	public void init(String argLabel, LabelTag tag)
		{
		// super.init resets the part count, so a reused label starts with no parts.
		super.init();
		text = argLabel;
		this.tag = tag;
		}

	/**
	 * Return the priority of the label. Higher means more important, which will result in a higher visibility of the label on the map.
	 */
	public double getPriority()
		{
		return priority;
		}

	/** Set the priorty of the label (higher means more important) */
	public void setPriority(double priority)
		{
		this.priority = priority;
		}

	/** For sort */
	@Override
	public int compareTo(Object o)
		{
		// This throws ClassCastException for anything that is not a Label.
		final double other = ((Label)o).priority;
		// Ascending by priority, so a sort puts the least important label first. A NaN priority
		// compares equal to everything.
		return (priority < other ? -1 : (priority > other ? 1 : 0));
		}

	@Override
	public String toString()
		{
		return "\"" + text + "\" (" + priority + ")\n" + super.toString();
		}
	
	abstract public void paint(RenderEngine engine);
	}
