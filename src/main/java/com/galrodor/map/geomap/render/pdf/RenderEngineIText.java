/*
 * Renders a map into a single PDF page with iText through the inherited Graphics2D renderer.
 * setPageFormat fixes the page size and margins and derives the drawing area in map units. open
 * builds the document, its writer and a template whose Graphics2D receives all drawing. close
 * scales that template back to points, places it inside the margins and finishes the document. The
 * output stream and page format must be set before open, and drawing happens between open and
 * close.
 */
package com.galrodor.map.geomap.render.pdf;

import com.lowagie.text.Document;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;
import com.galrodor.map.geomap.render.FormatConstants;
import com.galrodor.map.geomap.render.awt.RenderEngineGraphics2D;

import java.awt.Graphics2D;
import java.io.OutputStream;

public class RenderEngineIText extends RenderEngineGraphics2D {
	/**
	 * Map units per PDF point: the template is drawn at twice the point resolution and halved
	 * again when placed in close.
	 */
	static final float PIXEL_PER_POINT = 2.0f;
	
	OutputStream out = null;
	
	Document document = null;
	PdfWriter writer = null;
	PdfContentByte cb = null;
	PdfTemplate t = null;
	
	BaseFont cur_font = null;
	float cur_font_size = 0;
	
	float width = 0;
	float height = 0;
	float map_width = 0;
	float map_height = 0;
	
	float margin_left = 0;
	float margin_right = 0;
	float margin_top = 0;
	float margin_bottom = 0;
	
	/** sets the output stream to which the PDF is written.
	*/
	public void setOutputStream(OutputStream out) { 
		this.out = out; 
	}
	
	public void setPageFormat(float width, float height, 
							  float left_margin, float right_margin,
							  float top_margin, float bottom_margin) {
		this.width = width;
		this.height = height;
		this.margin_left = left_margin;
		this.margin_right = right_margin;
		this.margin_top = top_margin;
		this.margin_bottom = bottom_margin;
		
		// The drawing area is the page minus its margins, in map units; for a 595 point wide page
		// with 30 point side margins this gives (595-60)*2 = 1070 units.
		map_width = (width-left_margin-right_margin)*PIXEL_PER_POINT;
		map_height = (height-top_margin-bottom_margin)*PIXEL_PER_POINT;
		
		setRenderBounds(0,0,map_width,map_height);
	}
	public void setPageFormat(float width, float height) {
		float MIN_MARGIN = 30;
		float MAX_MARGIN = 100;
		// Margins are 5% of the page side, kept within 30 to 100 points; a 595 point side gives
		// 29.75, raised to 30, and an 842 point side gives 42.1, kept as is.
		float top_bottom_margin = height*0.05f;
		float left_right_margin = width*0.05f;
		
		if(top_bottom_margin<MIN_MARGIN) top_bottom_margin = MIN_MARGIN;
		if(top_bottom_margin>MAX_MARGIN) top_bottom_margin = MAX_MARGIN;
		
		if(left_right_margin<MIN_MARGIN) left_right_margin = MIN_MARGIN;
		if(left_right_margin>MAX_MARGIN) left_right_margin = MAX_MARGIN;
		
		setPageFormat(width,height,left_right_margin,left_right_margin,
			  top_bottom_margin,top_bottom_margin);
	}
	public void setPageFormat(int format, int orientation) {
		if(orientation == FormatConstants.ORIENTATION_PORTRAIT) {
			setPageFormat(FormatConstants.FORMAT_WIDTH[format],
						  FormatConstants.FORMAT_HEIGHT[format]);
		}
		else {
			// Landscape uses the format's width and height swapped.
			setPageFormat(FormatConstants.FORMAT_HEIGHT[format],
						  FormatConstants.FORMAT_WIDTH[format]);
		}
	}
	
	public void open() throws Exception {
		// The page is sized in points from setPageFormat and is zero by zero if no format was set.
		Rectangle page_size = new Rectangle(width, height);
		
		document = new Document(page_size);

		document.addTitle("GeoMap");
		document.addSubject("");
		document.addKeywords("GeoMap, Map Service");
		document.addCreator("GeoMap Service");
		document.addAuthor("Example Maps Inc.");

		// The writer binds the document to out and must exist before document.open, so out has to
		// be set first.
		writer = PdfWriter.getInstance(document, out);

		document.open();

		// create a template and a Graphics2D object that correspond with it
		cb = writer.getDirectContent();
		// The template and its Graphics2D share one coordinate space in map units, so the
		// renderer's bounds match the template exactly.
		t = cb.createTemplate(map_width, map_height);
		Graphics2D graphics_2d = t.createGraphics(map_width, map_height);
		setGraphics(graphics_2d, map_width, map_height);
	}
	
	public void close() {
		final float scale = 1.0f/PIXEL_PER_POINT;
		// ends the template's graphics state, which the document checks when it closes
		getGraphics2D().dispose();
		// The scale maps map units back to points, so 1070 units become 535 points. PDF
		// coordinates start at the lower left, which is why the template is offset by the left and
		// bottom margins.
		cb.addTemplate(t,scale,0,0,scale,margin_left,margin_bottom);
		document.close();
	}
}
