package com.galrodor.map.geomap.terrain;

/**
 *	Tiled elevation tile data.
 */
class MosaicElevationTile
{
	int		level;
	int		x, y;
	/**
	 * Heights are stored as 16-bit values and gradients as one byte each.
	 */
	short	data[][];
	byte	grad_x[][],
			grad_y[][];
}
