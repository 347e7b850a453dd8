/*
 * Plain public-field holder for a tile level, tile number and grid x and y.
 */
package com.galrodor.map.geomap.layout.street.tiles;

public class TileCoords
{
    public TileCoords() {}

    public int level;
    public int tile_num;
    public int tile_x;
    public int tile_y;
}
