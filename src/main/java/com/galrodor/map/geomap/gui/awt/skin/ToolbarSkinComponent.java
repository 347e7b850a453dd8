/*
 * Builds a skin around a content component from SDF properties: toolbars and buttons come from
 * "components", an optional frame from "frame", and the content is placed according to "mapArea".
 * Buttons load their images through the locator, which must be an ImageLocator, and forward their
 * actions to the listener given to init. After setup, setSize and setBounds keep the frame
 * covering the whole component and resize the content only when the map area has no explicit width
 * and height.
 */
package com.galrodor.map.geomap.gui.awt.skin;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.render.RenderImage;
import com.galrodor.map.geomap.util.locator.ImageLocator;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.SDFUtil;
import com.galrodor.sdf.SDFNode;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Panel;
import java.util.Enumeration;
import java.util.Vector;

public class ToolbarSkinComponent 
extends SkinComponent
{
	private static final long serialVersionUID = 7942199981010855421L;
	
	SkinFrame skin_frame = null;
	boolean double_buffered = false;
	RenderImage draw_buffer = null;

	/**
	 * True until initSkin finds a map area with both width and height given.
	 */
	boolean fullscreen_map = true;
	StreamLocator locator = null;

	/**
	 * Offsets of the content from the top-left corner, taken from mapArea x and y and subtracted
	 * when the content is resized.
	 */
	int contentX = 0, contentY = 0;

	protected void initSkin(SDFNode props, StreamLocator streamLocator)
	throws Exception
	{
		locator = streamLocator;
		// Clears earlier children so that calling initSkin again does not stack them. In AWT,
		// children added earlier paint above later ones, so toolbars and buttons lie above the
		// frame.
		removeAll();
		initComponents(props.getSDFNode("components",null));
		
		SDFNode frame_props = props.getSDFNode("frame", null);
		if (frame_props != null)
		{
			skin_frame = createSkinFrame(frame_props, streamLocator);
			add(skin_frame);
		}
		SDFNode map_area_props = props.getSDFNode("mapArea",null);
		if (map_area_props != null)
		{
			contentX = map_area_props.getInteger("x",0);
			contentY = map_area_props.getInteger("y",0);
			// A missing width or height defaults to the current size minus the offset; for
			// example, a size of 800 with x 100 gives 700.
			content.setBounds(
					contentX,
					contentY,
					map_area_props.getInteger("width",getSize().width - contentX),
					map_area_props.getInteger("height",getSize().height - contentY));
			// without an explicit width and height the map follows the component size
			fullscreen_map = map_area_props.get("width") == null || map_area_props.get("height") == null;
		}
		else
		{
			contentX = 0;
			contentY = 0;
			content.setBounds(0, 0, getSize().width, getSize().height);
			fullscreen_map = true;
		}
	}

	public void initComponents(SDFNode props)
		throws Exception
	{
		if (props == null)
			return;
		else
		{
			Enumeration e = props.getKeys();
			while (e.hasMoreElements())
			{
				// Each value under "components" must itself be an SDFNode.
				SDFNode comp = (SDFNode)props.get((String)e.nextElement());
				Component created = createComponent(comp);
				if (created != null) add(created);
			}
		}
	}
	
	SkinFrame createSkinFrame(SDFNode props, StreamLocator streamLocator)
		throws Exception
	{
		// SDFUtil.getInstance picks the frame class from the properties, and the result must be a
		// SkinFrame.
		SkinFrame result = (SkinFrame)SDFUtil.getInstance(props,streamLocator,SkinFrame.class);
		result.init(props,streamLocator);
		return result;
	}

	Component createComponent(SDFNode props)
		throws Exception
	{
		Component comp = null;
		// "type" must be present, or equals throws NullPointerException; any type other than
		// "Toolbar" or "Button" yields null and is not added.
		if (props.get("type").equals("Toolbar")) comp = createToolbar(props);
		if (props.get("type").equals("Button")) comp = createButton(props);
		if (comp != null)
		{
			comp.setLocation(props.getInteger("positionX"), props.getInteger("positionY"));
		}
		return comp;
	}
	
	public Panel createToolbar(SDFNode props)
	throws Exception
	{
		int height;
		Panel panel = new Panel();
		panel.setLayout(new FlowLayout());
		// Each button adds the width of its normal image plus 5, and the height is the tallest
		// image plus 5; for example, two 20x16 buttons give a 50x21 panel.
		int width = height = 0;
		setToolbarSize(panel);
		// "buttons" is required here, because a null vector fails on elements().
		Vector buttons = props.getVector("buttons",null);
		for (Enumeration e=buttons.elements();e.hasMoreElements();)
		{
			SDFNode button_props = (SDFNode) e.nextElement();
			ImageButton button = createButton(button_props);
			width += button.normal_image.getWidth() + 5;
			if(height<button.normal_image.getHeight()+5) height = button.normal_image.getHeight()+5;
			panel.add(button);
		}
		panel.setSize(width,height);
		return panel;
	}
	
	/**
	 * Applies the same plus-5 rule to the preferred sizes of the components already in the panel.
	 */
	public void setToolbarSize(Panel panel)
	{
		int height,width;
		height = width = 0;
		Component[] components = panel.getComponents();
		for (int j=0;j<components.length;j++)
		{
			width += (components[j].getPreferredSize().width+5);
			if(height<components[j].getPreferredSize().height+5) height = components[j].getPreferredSize().height+5;
		}
		panel.setSize(width,height);
	}

	ImageButton createButton(SDFNode props) 
		throws Exception
	{
		ImageButton button;
		// Null properties give a null button, which createComponent then leaves out.
		if (props == null)
	    	 button = null;
		else
		{
			String normal_image_str = props.getString("normalImage", null);
			String selected_image_str = props.getString("selectedImage", null);
			ImageLocator image_locator = (ImageLocator)locator;
			RenderImage normal_image = image_locator.getImage(normal_image_str);
			RenderImage selected_image = image_locator.getImage(selected_image_str);
			button = new ImageButton(normal_image, selected_image, props.getString("action", null));
			// Every button reports to the single listener passed to init.
			button.addActionListener(listener);
		}
		return button;
	}

	public void setSize(int width, int height)
	{
		Debug.output("setSize:"+width+"/"+height);
		// The frame always takes the full size of the component.
		if (skin_frame != null) skin_frame.setSize(width, height);
		super.setSize(width, height);
		if (fullscreen_map)
		{
			// Only a map area without an explicit width and height follows the size, minus its offsets.
			content.setSize(width - contentX, height - contentY);
		}
	}
	
	public void setBounds(int x,int y,int width, int height)
	{
		Debug.output("setBounds:"+width+"/"+height);
		// The frame is a child, so it sits at its parent's origin whatever x and y are.
		if (skin_frame != null) skin_frame.setBounds(0, 0, width, height);
		super.setBounds(x,y,width, height);
		// Like setSize, this resizes only a map area without an explicit size. For example, 800x600
		// with offsets 100 and 50 gives 700x550.
		if (fullscreen_map) content.setBounds(contentX, contentY, width - contentX, height - contentY);
		// The content is repainted on every setBounds, even when its size is fixed.
		content.repaint();
	}
}
