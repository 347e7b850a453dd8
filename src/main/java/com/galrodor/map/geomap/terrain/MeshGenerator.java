package com.galrodor.map.geomap.terrain;

import com.galrodor.map.geomap.geo.DoublePointBuffer;

public interface MeshGenerator
{
	public final static int	TYPE_END			= 0;
	public final static int	TYPE_TRIANGLES		= 1;
	public final static int	TYPE_STRIP			= 2;
	public final static int	TYPE_FAN			= 3;

	public void reset();

	/**
	 * Generate and return mesh chunk.
	 *
	 * @param	points	buffer to hold points
	 * @return	type of mesh chunk or TYPE_END
	 */
	public int nextVertices(DoublePointBuffer points);

}
