package com.galrodor.map.geomap.gui.awt.skin;

import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionListener;

/**
 * Container that holds the content component and the skin parts at absolute positions.
 */
public abstract class SkinComponent
extends Container
{
	private static final long serialVersionUID = -1627015006917985771L;
	public static final String CLASS_SKIN_STREET_MAP_COMPONENT = "com.galrodor.map.geomap.gui.skin.SkinStreetMapComponent";

	Component content;
	ActionListener listener;

	public void init(Component component, ActionListener actionListener, SDFNode props, StreamLocator locator)
	throws Exception
	{
		content = component;
		listener = actionListener;
		// With no layout manager, children keep the positions set by initSkin and setBounds.
		setLayout(null);
		initSkin(props,locator);
		// Added last, so in AWT z-order the skin parts added by initSkin lie above the content.
		add(component);
	}

	protected abstract void initSkin(SDFNode props, StreamLocator locator) throws Exception;
}
