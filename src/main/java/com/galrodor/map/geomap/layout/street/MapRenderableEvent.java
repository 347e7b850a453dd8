package com.galrodor.map.geomap.layout.street;

import com.galrodor.map.geomap.render.RenderableEvent;

/**
 * MapRenderableEvent is the type of event which is
 * created for a StreetMapRenderable if one of the events LOADING_STARTED and LOADING_DONE occurs.
 *
 */
public class MapRenderableEvent 
  extends RenderableEvent
{
	/**
	 * Numbered from 2 because type 1 is the rendering request shown by toString.
	 */
	public static final int	LOADING_STARTED      = 2;
	public static final int	LOADING_DONE         = 3;

	/**
	 * argType is not checked; values other than 1, 2 or 3 print as "unknown".
	 */
	public MapRenderableEvent(StreetMapRenderable renderable, int argType)
	{
		super(renderable, argType);
	}

	public String toString()
	{
		return (type == TYPE_CHECK_RENDER_REQUEST ? "rendering requested" :
		       (type == LOADING_STARTED      ? "start loading data" :  
		       (type == LOADING_DONE         ? "loading data finished" : "unknown")));
	}
}
