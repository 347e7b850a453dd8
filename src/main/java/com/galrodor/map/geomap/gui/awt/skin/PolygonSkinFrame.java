/*
 * Skin frame that holds a fill colour, a border colour and a border offset read from
 * "borderOffset", with a default of 0. Each setBounds call is followed by adjustPolygon, whose
 * body is empty here.
 */
package com.galrodor.map.geomap.gui.awt.skin;

import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.sdf.SDFNode;

import java.awt.AWTEvent;

public class PolygonSkinFrame
extends SkinFrame
{
	private static final long serialVersionUID = -1206180995537090520L;
	
	RenderColor fill_color = new RenderColor(205,192,172,0xff);
	RenderColor border_color = new RenderColor(105,92,72,0xff);
	int border_offset = 0;

	public PolygonSkinFrame()
	{
		enableEvents(AWTEvent.MOUSE_EVENT_MASK);
	}

	public void init(SDFNode props)
	throws Exception
	{
		border_offset = props.getInteger("borderOffset",0);
	}

	void adjustPolygon()
	{
	}

	public void setBounds(int x, int y, int width, int height)
	{
		super.setBounds(x,y,width,height);
		adjustPolygon();
	}
}
