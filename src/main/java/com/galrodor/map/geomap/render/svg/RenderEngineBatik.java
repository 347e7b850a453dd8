package com.galrodor.map.geomap.render.svg;

import com.galrodor.map.geomap.render.FormatConstants;
import com.galrodor.map.geomap.render.awt.RenderEngineGraphics2D;

import java.awt.Dimension;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.apache.batik.dom.GenericDOMImplementation;
import org.apache.batik.svggen.SVGGraphics2D;
import org.w3c.dom.Document;

/**
 * Draws the map into Batik's SVGGraphics2D; close() writes the SVG document, one page in points.
 */
public class RenderEngineBatik extends RenderEngineGraphics2D {
	OutputStream out = null;
	
	SVGGraphics2D svg_graphics = null;
	
	/** sets the output stream to which the SVG is written.
	*/
	public void setOutputStream(OutputStream out) { 
		this.out = out; 
	}
	
	/**
	 * Creates the SVG document and its Graphics2D; call it before setPageFormat.
	 */
	public void open() throws Exception {
		Document document = GenericDOMImplementation.getDOMImplementation().createDocument(
			"http://www.w3.org/2000/svg", "svg", null);
		svg_graphics = new SVGGraphics2D(document);
	}
	
	public void setPageFormat(float width, float height) {
		svg_graphics.setSVGCanvasSize(new Dimension((int)width, (int)height));
		setGraphics(svg_graphics, width, height);
	}
	public void setPageFormat(int format, int orientation) {
		// Orientation 0 keeps the table's width and height. Any other value swaps them.
		if(orientation == FormatConstants.ORIENTATION_PORTRAIT) {
			setPageFormat(FormatConstants.FORMAT_WIDTH[format],
						  FormatConstants.FORMAT_HEIGHT[format]);
		}
		else {
			setPageFormat(FormatConstants.FORMAT_HEIGHT[format],
						  FormatConstants.FORMAT_WIDTH[format]);
		}
	}
	
	/**
	 * Writes the document and closes the output stream, which also finishes a gzip stream.
	 */
	public void close() throws Exception {
		Writer writer = new OutputStreamWriter(out, "UTF-8");
		svg_graphics.stream(writer, true);
		writer.close();
	}
}
