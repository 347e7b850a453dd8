/*
 * Holder that a symbol template fills with the painter and scale for one feature.
 */
package com.galrodor.map.geomap.layout.street.style;

import com.galrodor.map.geomap.layout.street.symbol.SymbolPainter;

public class SymbolStyle
{
    public SymbolPainter symbol_painter = null;
    public double symbol_scale = 1.0;
    public double symbol_rotation = 0.0;
}
