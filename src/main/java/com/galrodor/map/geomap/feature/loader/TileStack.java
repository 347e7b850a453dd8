/*
 * Maps geographic boxes onto square tile grids, one per level, where level n splits -180 to 180 on
 * both axes into 2^n tiles per axis. Each public method first calls adjustLevel, which sets the
 * shared cur_* fields that every later coordinate-to-tile conversion reads. filterRequest drops
 * tiles already recorded. addFinishedRequest records tiles. clearUpTo keeps only the tiles still
 * in view.
 */
package com.galrodor.map.geomap.feature.loader;

import com.galrodor.map.geomap.feature.FeatureSelector;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.BoundingRegion;

/** A tile stack groups geographic areas into tile layers, one per
 * resolution level.
 * <p>
 * It is used by loaders in order to avoid that the same area is
 * loaded again and again.
 * <p>
 * The tile stack provides a filterRequest and a clearUpTo method
 * to filter FeatureLoadRequest's for the loader implementation or
 * to clear up the expired areas.
 */
public class TileStack
{
	public static final double TOP_SCALE_X = 360.0;
	public static final double TOP_SCALE_Y = 360.0;
	public static final double TOP_TRANSLATE_X = -180.0;
	public static final double TOP_TRANSLATE_Y = -180.0;

	/**
	 * Set by adjustLevel; cur_layer stays null while nothing is recorded at that level.
	 */
	int cur_level = 0;
	TileLayer cur_layer = null;

	int cur_tile_num = 1;
	double cur_ppu = 1.0;
	double cur_scale_x = TOP_SCALE_X;
	double cur_scale_y = TOP_SCALE_Y;
	double cur_translate_x = TOP_TRANSLATE_X;
	double cur_translate_y = TOP_TRANSLATE_Y;

	TileLayer layers[] = null;

	public TileStack()
	{
		// One lazily created layer per level, so levels run 0 to 31.
		this.layers = new TileLayer[32];
	}

	protected int adjustLevel(double ppu)
	{
		this.cur_level = 0;
		this.cur_tile_num = 1;
		this.cur_ppu = 1.0;
		double scale = 1.0;
		// Stops at the first level where 1.5 times its ppu reaches the requested ppu; for ppu 5,
		// levels 0 and 1 give 1.5 and 3, and level 2 gives 6, so tiles are 90 wide and 4 per axis.
		while ((this.cur_ppu*1.5 < ppu) && (this.cur_level < this.layers.length-1))
		{
			this.cur_ppu *= 2.0;
			scale /= 2.0;
			this.cur_tile_num *= 2;
			this.cur_level++;
		}
		this.cur_scale_x = TOP_SCALE_X*scale;
		this.cur_scale_y = TOP_SCALE_Y*scale;
		this.cur_translate_x = TOP_TRANSLATE_X;
		this.cur_translate_y = TOP_TRANSLATE_Y;
		this.cur_layer = this.layers[this.cur_level];
		return this.cur_level;
	}

	protected TileLayer getTileLayer(int level)
	{
		TileLayer res = this.layers[level];
		if (res == null)
		{
			res = new TileLayer();
			this.layers[level] = res;
		}
		return res;
	}

	public FeatureLoadRequest filterRequest(FeatureLoadRequest request)
	{
		this.adjustLevel(request.pixel_per_unit);
		TileLayer request_tiles = new TileLayer();
		this.addSelector(request, request_tiles);
		// If every tile is already recorded, null is returned and the request needs no loading.
		if (this.cur_layer != null) request_tiles.removeTileLayer(this.cur_layer);
		FeatureLoadRequest result = null;
		if (request_tiles.size != 0)
		{
			result = new FeatureLoadRequest(request);
			// The new request asks only for the missing tiles, one box each.
			result.bounding_boxes.clear();
			this.fillBoundingRegion(request_tiles, result.bounding_boxes);
		}
		return result;
	}

	public FeatureSelector clearUpTo(FeatureSelector selector)
	{
		this.adjustLevel(selector.pixel_per_unit);
		if (this.cur_layer != null)
		{
			TileLayer request_tiles = new TileLayer();
			this.addSelector(selector, request_tiles);
			// Other levels are emptied below by resetting size, so their arrays are reused.
			this.cur_layer.intersectTileLayer(request_tiles);
		}
		for(int i=0;i<this.layers.length;i++)
		{
			if ((i != this.cur_level) && (this.layers[i] != null)) 
				this.layers[i].size = 0;
		}
		FeatureSelector result = new FeatureSelector(selector);
		// Boxes snap outward to tile borders, so the result covers whole tiles.
		this.expandBoundingRegion(result.bounding_boxes);
		return result;
	}

	protected void fillBoundingRegion(TileLayer layer, BoundingRegion region)
	{
		for(int i=0;i<layer.size;i++)
		{
			long tile_id = layer.tile_ids[i];
			int x = TileLayer.idToX(tile_id);
			int y = TileLayer.idToY(tile_id);
			// At level 2, tile (1,3) gives the box at x -90, y 90, with both sides 90.
			region.addBoundingBox(
				x*this.cur_scale_x + this.cur_translate_x,
				y*this.cur_scale_y + this.cur_translate_y,
				this.cur_scale_x, this.cur_scale_y);
		}
	}

	public void addFinishedRequest(FeatureLoadRequest request)
	{
		this.adjustLevel(request.pixel_per_unit);
		// A null layer makes addBoundingBox record into the stored layer of the current level.
		this.addSelector(request, null);
	}

	protected final void addSelector(FeatureSelector request, TileLayer tile_layer)
	{
		int bb_num = request.bounding_boxes.getBoundingBoxNum();
		for(int i=0;i<bb_num;i++)
		{
			BoundingBox bb = request.bounding_boxes.getBoundingBoxAt(i);
			this.addBoundingBox(bb, tile_layer);
		}
	}

	protected final void addBoundingBox(BoundingBox bb, TileLayer tile_layer)
	{
		// The far edge also uses floor, so a box ending on a border includes the next tile; at
		// level 2, x 0 with dx 90 yields tiles 2 and 3.
		double min_x = Math.floor((bb.x - this.cur_translate_x) / this.cur_scale_x);
		double min_y = Math.floor((bb.y - this.cur_translate_y) / this.cur_scale_y);
		double max_x = Math.floor((bb.x + bb.dx - this.cur_translate_x) / this.cur_scale_x);
		double max_y = Math.floor((bb.y + bb.dy - this.cur_translate_y) / this.cur_scale_y);
		// Boxes wholly off the grid add nothing; others are clamped to 0 through cur_tile_num-1.
		if ((min_x >= this.cur_tile_num) || (min_y >= this.cur_tile_num) ||
			(max_x < 0) || (max_y < 0)) return;
		int i_min_x = (min_x >= 0)?(int)min_x:0;
		int i_min_y = (min_y >= 0)?(int)min_y:0;
		int i_max_x = (max_x < this.cur_tile_num)?(int)max_x:this.cur_tile_num-1;
		int i_max_y = (max_y < this.cur_tile_num)?(int)max_y:this.cur_tile_num-1;
		for(int x=i_min_x;x<=i_max_x;x++)
		{
			for(int y=i_min_y;y<=i_max_y;y++)
			{
				if (tile_layer != null)
					tile_layer.addTile(((long)x)<<32 | y);
				else
				{
					TileLayer layer = this.layers[this.cur_level];
					if (layer == null)
					{
						layer = new TileLayer();
						this.layers[this.cur_level] = layer;
					}
					layer.addTile(((long)x)<<32 | y);
				}
			}
		}
	}

	protected final void expandBoundingRegion(BoundingRegion region)
	{
		for(int i=0;i<region.bounding_boxes_size;i++)
		{
			BoundingBox bb = region.bounding_boxes[i];
			this.expandBoundingBox(bb);
		}
	}

	protected final void expandBoundingBox(BoundingBox bb)
	{
		// At level 2, x 10 with dx 20: floor(190/90)=2 gives 0 and ceil(210/90)=3 gives 90, so the
		// box becomes 0 to 90.
		double min_x = Math.floor((bb.x - this.cur_translate_x) / this.cur_scale_x)*this.cur_scale_x + this.cur_translate_x;
		double min_y = Math.floor((bb.y - this.cur_translate_y) / this.cur_scale_y)*this.cur_scale_y + this.cur_translate_y;
		double max_x = Math.ceil((bb.x + bb.dx - this.cur_translate_x) / this.cur_scale_x)*this.cur_scale_x + this.cur_translate_x;
		double max_y = Math.ceil((bb.y + bb.dy - this.cur_translate_y) / this.cur_scale_y)*this.cur_scale_y + this.cur_translate_y;
		bb.x = min_x;
		bb.y = min_y;
		bb.dx = max_x - min_x;
		bb.dy = max_y - min_y;
	}

	protected void addTile(int level, int x, int y)
	{
		TileLayer layer = this.layers[level];
		if (layer == null)
		{
			layer = new TileLayer();
			this.layers[level] = layer;
		}
		layer.addTile(((long)x)<<32 | y);
	}

}
