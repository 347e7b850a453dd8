/*
 * Color with red, green, blue and alpha held as floats. The int constructors divide by 255, so 0
 * to 255 maps to 0 to 1, and the color can be packed into a 32-bit int in two byte orders.
 */
package com.galrodor.map.geomap.render;

public	class	RenderColor {
	public	static	final RenderColor RED = new RenderColor(1.0f, 0.0f, 0.0f, 1.0f);
	public	static	final RenderColor GREEN = new RenderColor(0.0f, 1.0f, 0.0f, 1.0f);
	public	static	final RenderColor BLUE = new RenderColor(0.0f, 0.0f, 1.0f, 1.0f);
	public	static	final RenderColor WHITE = new RenderColor(1.0f, 1.0f, 1.0f, 1.0f);
	public	static	final RenderColor BLACK = new RenderColor(0.0f, 0.0f, 0.0f, 1.0f);
	public	static	final RenderColor GRAY = new RenderColor(0.7f, 0.7f, 0.7f, 1.0f);
	public	static	final RenderColor YELLOW = new RenderColor(1.0f, 1.0f, 0.0f, 1.0f);
	public	static	final RenderColor NO_COLOR = new RenderColor(0.0f, 0.0f, 0.0f, 0.0f);
	/**
	 * Defaults give opaque black.
	 */
	public	float	r = 0.0f, g = 0.0f, b = 0.0f, a = 1.0f;
	
	public RenderColor() {
	}
	public RenderColor(float r, float g, float b) {
		setARGB(1.0f, r, g, b);
	}
	public RenderColor(float r, float g, float b, float a) {
		setARGB(a, r, g, b);
	}
	public RenderColor(int r, int g, int b) {
		setARGB(1.0f, r / 255.0f, g / 255.0f, b / 255.0f);
	}
	public RenderColor(int r, int g, int b, int a) {
		// Integer alpha is scaled the same way, with 255 meaning fully opaque.
		setARGB(a / 255.0f, r / 255.0f, g / 255.0f, b / 255.0f);
	}
	public RenderColor(RenderColor c) {
		r = c.r;
		g = c.g;
		b = c.b;
		a = c.a;
	}
	public void setRGB(float r, float g, float b) {
		setARGB(1.0f, r, g, b);
	}
	public void setARGB(float a, float r, float g, float b) {
		this.a = a;
		this.r = r;
		this.g = g;
		this.b = b;
	}
	public int getRedByte() {
		// Channel bytes truncate rather than round: r = 0.5 gives 127.
		return((int)(r * 255.0f));
	}
	public int getGreenByte() {
		return((int)(g * 255.0f));
	}
	public int getBlueByte() {
		return((int)(b * 255.0f));
	}
	public int getAlphaByte() {
		return((int)(a * 255.0f));
	}
	/* return (A,R,G,B) -> (B,G,R,A) */
	public int getBGRA() {
		// Alpha lands in the low byte and blue in the high byte: RED packs to 0x0000FFFF.
		return(
				((int)(a * 255.0f)) |
				((int)(r * 255.0f)) << 8 |
				((int)(g * 255.0f)) << 16 |
				((int)(b * 255.0f)) << 24
				);
	}
	/* return (A,R,G,B) -> (A,R,G,B) */
	public int getARGB() {
		// Alpha goes in the high byte, then red, green and blue: RED packs to 0xFFFF0000, a
		// negative int.
		return(
				((int)(b * 255.0f)) |
				((int)(g * 255.0f)) << 8 |
				((int)(r * 255.0f)) << 16 |
				((int)(a * 255.0f)) << 24
				);
	}
	public String toString() {
		StringBuffer ret = new StringBuffer();
		ret.append(r);
		ret.append(',');
		ret.append(g);
		ret.append(',');
		ret.append(b);
		ret.append(',');
		ret.append(a);
		return(ret.toString());
	}
	public int hashCode() {
		// Derived from the truncated channel bytes, so colors that are equal under equals also
		// hash alike.
		return(getBGRA());
	}
	public boolean equals(Object o) {
		if (!(o instanceof RenderColor)) {
			return(false);
		}
		RenderColor c = (RenderColor)o;
		// Channels are compared as exact floats, so 128/255f and 0.502f differ.
		return((r == c.r) && (g == c.g) && (b == c.b) && (a == c.a));
	}
}
