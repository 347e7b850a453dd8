/*
 * Immutable font description made of family, style and size; equality and hashing both derive from
 * these three fields.
 */
package com.galrodor.map.geomap.render;

public	class	RenderFont {
	public	static	final	RenderFont		ARIAL10 = new RenderFont("Arial", RenderFont.PLAIN, 10);
	public	static	final int		PLAIN = 0;
	public	static	final int		BOLD = 1;
	public	static	final int		ITALIC = 2;
	public	static	final int		ANTIALIAS = 4;
	private	String	family;
	private int		style;
	private	int		size;
	private	String	id;
	
	public RenderFont(RenderFont font) {
		// Copies the three fields and rebuilds the id.
		this(font.family, font.style, font.size);
	}
	public RenderFont(String family, int style, int size) {
		this.family = family;
		this.style = style;
		this.size = size;
		// The id, for example Arial-0-10 for ARIAL10, is the source of both hashCode and toString.
		id = family + "-" + style + "-" + size;
	}
	public String getFamily() {
		return(family);
	}
	public int getStyle() {
		return(style);
	}
	public int getSize() {
		return(size);
	}
	public boolean equals(Object obj) {
		boolean ret;
		if(!(obj instanceof RenderFont)) {
			ret = false;
		}
		else {
			RenderFont other = (RenderFont)obj;
			ret = ((other.size == size) && (other.style == style) && other.family.equals(family));
		}
		return(ret);
	}
	public int hashCode() {
		return(id.hashCode());
	}
	public String toString() {
		return(id);
	}
}
