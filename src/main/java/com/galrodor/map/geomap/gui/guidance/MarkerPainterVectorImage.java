/*
 * Declares an empty class with no fields or methods.
 */
package com.galrodor.map.geomap.gui.guidance;

public class MarkerPainterVectorImage
{
}
