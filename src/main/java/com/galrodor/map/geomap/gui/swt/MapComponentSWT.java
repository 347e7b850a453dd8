/*
 * Gives access to the SWT control that hosts a map component.
 */
package com.galrodor.map.geomap.gui.swt;

import org.eclipse.swt.widgets.Control;

public interface MapComponentSWT
{
	public Control getControl();
}
