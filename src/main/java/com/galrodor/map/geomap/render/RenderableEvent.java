/*
 * Event telling listeners which renderable fired it and of which type; only
 * TYPE_CHECK_RENDER_REQUEST is defined.
 */
package com.galrodor.map.geomap.render;

public	class	RenderableEvent {
	public	static	final int	TYPE_CHECK_RENDER_REQUEST = 1;
	public	int				type = 0;
	public	Renderable	renderable = null;
	public RenderableEvent(Renderable r, int type) {
		renderable = r;
		this.type = type;
	}
}
