/*
 * Keeps a set of grid tiles as a sorted array of long ids, with x in the upper 32 bits and y in
 * the lower 32 bits. Single adds, lookups and removals use a binary search over the first size
 * entries. Subtracting or intersecting another layer walks both sorted arrays once and compacts
 * this array in place. Slots at or past size are spare capacity.
 */
package com.galrodor.map.geomap.feature.loader;

/** A tile layer helps to lay out a 2D-rectangular map into easy to
 * use rectangles (or 'tiles').
 * <p>
 * The tile ids are kept as an ordered list without duplicates. This is
 * used to efficiently perform set operations like add, subtract
 * and intersect with other tile layers. 
 */
public class TileLayer
{
	/**
	 * Ascending as signed longs, with no duplicates, up to size.
	 */
	public long tile_ids[] = null;
	public int size = 0;

	public TileLayer()
	{
		this.tile_ids = new long[2];
	}

	protected static final long tileToId(int x, int y)
	{
		// Masking keeps a negative y from filling the upper bits; x=1, y=2 gives 4294967298.
		return (((long)x)<<32) | (((long)y) & 0x00000000ffffffffl);
	}

	protected static final int idToX(long id)
	{
		return (int)((id>>>32) & 0x00000000ffffffffl);
	}

	protected static final int idToY(long id)
	{
		return (int)(id & 0x00000000ffffffffl);
	}

	protected final void ensureCapacity(int capacity)
	{
		if (this.tile_ids.length < capacity)
		{
			int new_length = this.tile_ids.length;
			while (new_length < capacity) new_length = new_length<<1;
			this.setCapacity(new_length);
		}
	}

	protected final void setCapacity(int capacity)
	{
		if (capacity != this.tile_ids.length)
		{
			long new_ids[] = new long[capacity];
			// Shrinking below size drops the highest ids, so the remaining prefix stays sorted.
			if (this.size > capacity) this.size = capacity;
			if ((this.tile_ids != null) && (this.size > 0))
				System.arraycopy(this.tile_ids, 0, new_ids, 0, this.size);
			this.tile_ids = new_ids;
		}
	}

	public void addTile(int x, int y)
	{
		this.addTile(tileToId(x,y));
	}

	public void addTile(long id)
	{
		// Keeps tile_ids[l] below id and tile_ids[r] at or above it, with -1 and size as virtual
		// ends, so on exit r is the insertion point and an equal id returns early without a
		// duplicate.
		int l=-1;
		int r=this.size;
		int p;
		while(l+1!=r)
		{
			p=(l+r)/2;
			if (this.tile_ids[p] == id) return;
			if (this.tile_ids[p] < id) l=p;
			else r=p;
		}
		this.insertTileAt(r, id);
	}

	public void addTileLayer(TileLayer tile_layer)
	{
		for(int i=0;i<tile_layer.size;i++)
		{
			addTile(tile_layer.tile_ids[i]);
		}
	}

	protected final int getTileIndex(long id)
	{
		int l=-1;
		int r=this.size;
		int p;
		while(l+1!=r)
		{
			p=(l+r)/2;
			if (this.tile_ids[p] == id) return p;
			if (this.tile_ids[p] < id) l=p;
			else r=p;
		}
		return -1;
	}

	public boolean containsTile(long id)
	{
		return (this.getTileIndex(id) >= 0);
	}

	public boolean containsTile(int x, int y)
	{
		return (this.getTileIndex(tileToId(x,y)) >= 0);
	}

	protected void insertTileAt(int index, long id)
	{
		// An index past size grows size to index+1 and leaves the slots in between as they were.
		int new_size = (this.size > index)?this.size:index;
		new_size++;
		if (this.tile_ids.length < new_size) this.ensureCapacity(new_size);
		if (index < this.size)
			System.arraycopy(this.tile_ids, index, this.tile_ids, index+1, this.size-index);
		this.size = new_size;
		this.tile_ids[index] = id;
	}

	public void removeTileLayer(TileLayer sub)
	{
		int dst = 0;
		int src_i = 0;
		// src_i only moves forward, and a value is kept unless an equal id is met in sub; [1,3,5]
		// minus [3,4] gives [1,5].
		for(int i=0;i<this.size;i++)
		{
			long val = this.tile_ids[i];
			if (src_i < sub.size)
			{
				while(true)
				{
					long sub_val = sub.tile_ids[src_i];
					if (val == sub_val) break;
					if (sub_val > val)
					{
						this.tile_ids[dst++] = val;
						break;
					}
					src_i++;
					if(src_i >= sub.size)
					{
						this.tile_ids[dst++] = val;
						break;
					}
				}
			}
			else this.tile_ids[dst++] = val;
		}
		this.size = dst;
	}

	public void intersectTileLayer(TileLayer sub)
	{
		int dst = 0;
		int src_i = 0;
		// With [1,3,5] and sub [3,4]: 1 stops at 3, 3 matches, and 5 runs past the end of sub,
		// leaving [3].
		for(int i=0;i<this.size;i++)
		{
			long val = this.tile_ids[i];
			while(src_i < sub.size)
			{
				long sub_val = sub.tile_ids[src_i];
				if (val == sub_val) this.tile_ids[dst++] = val;
				if (sub_val > val) break;
				src_i++;
			}
		}
		this.size = dst;
	}

	public void removeTile(long id)
	{
		int index = this.getTileIndex(id);
		if (index >= 0) this.removeTileAt(index);
	}

	protected void removeTileAt(int index)
	{
		if (index < this.size)
		{
			if (index < (this.size-1))
				System.arraycopy(this.tile_ids, index+1, this.tile_ids, index, this.size - index - 1);
			this.size--;
		}
	}

	public String toString()
	{
		StringBuffer res = new StringBuffer();
		res.append('[');
		for(int i=0;i<this.size;i++)
		{
			if (i > 0) res.append(", ");
			res.append(this.tile_ids[i]);
		}
		res.append(']');
		return res.toString();
	}

}
