/*
 * Map marker that shows text in a filled bubble. The text painter is wrapped by a bubble painter,
 * which becomes the marker's painter. Text changes go to the text painter and color changes go to
 * the bubble's fill.
 */
package com.galrodor.map.geomap.gui.guidance;

import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderFont;

public class StringMarker extends Marker {
	
	/**
	 * Shared defaults for every StringMarker; the text color stays fixed, while the bubble fill
	 * can change per marker.
	 */
	static RenderFont DEFAULT_FONT = new RenderFont("Arial",RenderFont.BOLD,14);
	static RenderColor DEFAULT_TEXT_COLOR = RenderColor.BLACK;
	static RenderColor DEFAULT_BUBBLE_COLOR = RenderColor.WHITE;
	
	protected String value = null;
	MarkerPainterText text = null;
	MarkerPainterBubble bubble = null;
	
	public StringMarker( double x , double y , String value , RenderColor color){
		super();
		// x is stored as longitude and y as latitude.
		this.lon = x;
		this.lat = y;
		this.text = new MarkerPainterText( StringMarker.DEFAULT_FONT, StringMarker.DEFAULT_TEXT_COLOR, value );
		this.bubble = new MarkerPainterBubble( this.text, color );
		this.painter = this.bubble;
	}

	public StringMarker( double x , double y ){
		this(x,y,null, StringMarker.DEFAULT_BUBBLE_COLOR );
	}

	public StringMarker( double x , double y , String value ){
		this(x,y,value, StringMarker.DEFAULT_BUBBLE_COLOR );
	}

	public String getText(){
		return this.text.getText();
	}

	public void setText(String text){
		this.text.setText(text);
	}

	public void setColor(RenderColor color){
		this.bubble.setFillColor(color);
	}
	
	public RenderColor getColor(){
		return this.bubble.getFillColor();
	}
	
}
