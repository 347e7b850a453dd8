/*
 * Holds one rectangular grid of 16-bit elevation samples covering min_x..min_x+width by
 * min_y..min_y+height, and answers height and slope queries at points inside that extent. Once the
 * grid is set, computeGradients turns neighbour height differences into per-sample slope angles
 * stored as bytes, and computeMinMaxHeight records the range of valid samples; the queries then
 * read data, grad_x and grad_y together. Raw shorts are multiplied by height_scale to become real
 * heights, so the scale from the property-based init should be in place before gradients are
 * computed. Point queries come in a floating-point form and a fixed-point form with 8 fractional
 * bits per cell.
 */
package com.galrodor.map.geomap.terrain;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.DoublePointBuffer;
import com.galrodor.map.geomap.geo.GeometryUtils;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.util.buffer.DoubleBuffer;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

public class ElevationTile extends ElevationDatabase
{
	/**
	 * Initialize this tile with the given elevation data and extent.
	 */
	public void init(short[][] data, int row_num, int col_num, double min_x, double min_y, double width, double height)
	{
		this.data	= data;
		data_height	= row_num;
		data_width	= col_num;
		this.min_x	= min_x;
		this.min_y	= min_y;
		this.width	= width;
		this.height	= height;

		// Gradients depend on data, both dimensions, the extent and height_scale, so every field
		// must be assigned first; height_scale is not touched here and keeps whatever the
		// property-based init set.
		computeGradients();
		computeMinMaxHeight();
	}

	/**
	 * Copies every grid row into new arrays, so later changes to either tile's arrays do not show
	 * in the other; tile must already hold data and both gradient grids, since their lengths are
	 * read directly.
	 */
	public void copyFrom(ElevationTile tile)
	{
		height_scale	= tile.height_scale;
		interpolate		= tile.interpolate;
		data_height		= tile.data_height;
		data_width		= tile.data_width;
		data_min		= tile.data_min;
		data_max		= tile.data_max;
		min_x			= tile.min_x;
		min_y			= tile.min_y;
		width			= tile.width;
		height			= tile.height;

		data	= new short[tile.data.length][];
		int i;
		for (i=0;i<data.length;i++)
		{
			data[i] = new short[tile.data[i].length];
			System.arraycopy(tile.data[i], 0, data[i], 0, data[i].length);
		}

		grad_x	= new byte[tile.grad_x.length][];
		for (i=0;i<grad_x.length;i++)
		{
			grad_x[i] = new byte[tile.grad_x[i].length];
			System.arraycopy(tile.grad_x[i], 0, grad_x[i], 0, grad_x[i].length);
		}

		grad_y	= new byte[tile.grad_y.length][];
		for (i=0;i<grad_y.length;i++)
		{
			grad_y[i] = new byte[tile.grad_y[i].length];
			System.arraycopy(tile.grad_y[i], 0, grad_y[i], 0, grad_y[i].length);
		}
	}

	/**
	 * Dividing the correction factor by GeometryUtils.EARTH_RADIUS means a raw sample times
	 * height_scale is a height divided by that radius; interpolation defaults to on here, while
	 * the field itself starts off.
	 */
	public void init(SDFNode props, StreamLocator locator) throws Exception
	{
		height_scale	= props.getDouble("heightCorrectionFactor", 1.0);
		height_scale   /= GeometryUtils.EARTH_RADIUS;
		interpolate		= props.getBoolean("interpolate", true);
	}

	/**
	 * Ignored, because the grid resolution is fixed by the loaded data.
	 */
	@Override
	public void setPrecision(double ppu)
	{
	}

	public void setInterpolate(boolean value)
	{
		interpolate = value;
	}


	/**
	 * Maps the point to fractional grid coordinates, with width spanning data_width-1 sample
	 * intervals, and returns 0.0 outside the half-open extent or when no grid is loaded. Example:
	 * min_x 0, width 10, data_width 5 and x 3.7 give col 1.48, so columns 1 and 2 are blended with
	 * weights 0.52 and 0.48.
	 */
	public double getHeight(double x, double y)
	{
		double x_fac	= (x-min_x)/width;
		double y_fac	= (y-min_y)/height;

		if ((data == null)
			|| (x_fac < 0.)
			|| (x_fac >= 1.0)
			|| (y_fac < 0.)
			|| (y_fac >= 1.0)) return 0.0;

		double	col	= x_fac*(data_width-1);
		double	row	= y_fac*(data_height-1);

		int	icol	= (int)col;
		int	irow	= (int)row;

		// Because x_fac and y_fac stay below 1, icol is at most data_width-2 and irow at most
		// data_height-2, so the +1 neighbours stay inside the grid.
		if (interpolate)
		{
			double	col_fac	= col-icol;
			double	row_fac	= row-irow;

			int	value	= data[irow][icol];
			// A missing corner makes the blend undefined, so NO_HEIGHT is returned instead of
			// mixing the marker value into the result.
			if (value == NO_HEIGHT_SHORT) return NO_HEIGHT;
			double	height_00	= height_scale*value;

			value	= data[irow][icol+1];
			if (value == NO_HEIGHT_SHORT) return NO_HEIGHT;
			double	height_01	= height_scale*value;

			value	= data[irow+1][icol];
			if (value == NO_HEIGHT_SHORT) return NO_HEIGHT;
			double	height_10	= height_scale*value;

			value	= data[irow+1][icol+1];
			if (value == NO_HEIGHT_SHORT) return NO_HEIGHT;
			double	height_11	= height_scale*value;

			// Bilinear blend: each corner is weighted by the fractional distance to the opposite
			// corner, and the four weights add up to 1.
			return	(1.0-col_fac)*height_00*(1.0-row_fac)
					+ col_fac*height_01*(1.0-row_fac)
					+ (1.0-col_fac)*height_10*row_fac
					+ col_fac*height_11*row_fac;
		} else
		{
			// Without interpolation the lower-index corner of the cell is used, since casting the
			// non-negative coordinates truncates.
			int value = data[irow][icol];
			if (value == NO_HEIGHT_SHORT) return NO_HEIGHT;
			return height_scale*data[irow][icol];
		}
	}

	/**
	 * Overwrites p in place with the slope along x and y as tangents looked up from the stored
	 * angles; no grid or a point outside the tile gives 0, 0.
	 */
	public void getGradient(DoublePoint p)
	{
		double x_fac	= (p.x-min_x)/width;
		double y_fac	= (p.y-min_y)/height;

		if ((data == null)
			|| (x_fac < 0.)
			|| (x_fac >= 1.0)
			|| (y_fac < 0.)
			|| (y_fac >= 1.0))
		{
			p.x	= 0.0;
			p.y	= 0.0;
		} else
		{
			double	col	= x_fac*(data_width-1);
			double	row	= y_fac*(data_height-1);

			int	icol	= (int)col;
			int	irow	= (int)row;

			if (interpolate)
			{
				double	col_fac	= col-icol;
				double	row_fac	= row-irow;
				double	rev_col_fac	= 1.0-col_fac;
				double	rev_row_fac	= 1.0-row_fac;

				// gradient_table covers the angles -89..89, so adding 89 turns a stored angle into
				// its index; a stored 45 reads index 134, which holds tan 45° = 1.0.
				double	grad_00	= gradient_table[grad_x[irow][icol]+89];
				double	grad_01	= gradient_table[grad_x[irow][icol+1]+89];
				double	grad_10	= gradient_table[grad_x[irow+1][icol]+89];
				double	grad_11	= gradient_table[grad_x[irow+1][icol+1]+89];

				// The tangents, not the angles, are blended with the same bilinear weights as in
				// getHeight.
				p.x	= grad_00*rev_col_fac*rev_row_fac
						+ grad_01*col_fac*rev_row_fac
						+ grad_10*rev_col_fac*row_fac
						+ grad_11*col_fac*row_fac;

				grad_00	= gradient_table[grad_y[irow][icol]+89];
				grad_01	= gradient_table[grad_y[irow][icol+1]+89];
				grad_10	= gradient_table[grad_y[irow+1][icol]+89];
				grad_11	= gradient_table[grad_y[irow+1][icol+1]+89];
			
				p.y	= grad_00*rev_col_fac*rev_row_fac
						+ grad_01*col_fac*rev_row_fac
						+ grad_10*rev_col_fac*row_fac
						+ grad_11*col_fac*row_fac;
			} else
			{
				p.x	= gradient_table[grad_x[irow][icol]+89];
				p.y	= gradient_table[grad_y[irow][icol]+89];
			}
		}
	}

	/**
	 * Uses the range from computeMinMaxHeight; if every sample is missing, data_min stays
	 * Short.MAX_VALUE and data_max Short.MIN_VALUE, so the minimum exceeds the maximum.
	 */
	public double getMaxHeight()
	{
		return data_max*height_scale;
	}

	public double getMinHeight()
	{
		return data_min*height_scale;
	}	

	/**
	 * Converts a raw short from getHeightField or getHeightShort into a real height.
	 */
	public double getRealHeight(short height)
	{
		return height_scale*height;
	}

	/**
	 * Reads the high byte of a value packed by getGradientField or getGradientShort as a signed
	 * angle; indices outside gradient_table give 0.0. The packed -32768 has high byte -128, giving
	 * index -39 and so 0.0.
	 */
	public double getRealGradientX(short grad)
	{
		int	index	= (byte)(grad>>>8) + 89;
		return ((index < 0) || (index >= gradient_table.length))? 0.0:gradient_table[index];
	}

	public double getRealGradientY(short grad)
	{
		// The low byte holds the y angle; both -32768 and 0 have low byte 0, index 89, which holds
		// tan 0 = 0.0.
		int	index	= (byte)(grad&0xff) + 89;
		return ((index < 0) || (index >= gradient_table.length))? 0.0:gradient_table[index];
	}

	/**
	 * Returns 0 without writing anything to result.
	 */
	@Override
	public int getHeightField(BoundingBox bb, boolean widthGradients, DoubleBuffer result)
	{
		return 0;
	}

	/**
	 * Writes the raw, unscaled height for each of the first points.size points into field, which
	 * must be at least that long; getRealHeight turns the values into real heights. With no grid
	 * loaded, field is left unchanged. Coordinates are scaled by 256, so each integer holds the
	 * cell index in its upper bits and the sub-cell fraction in its low 8 bits.
	 */
	public void getHeightField(DoublePointBuffer points, short[] field)
	{
		if (data == null) return;

		double	x_fac	= ((double)(data_width-1))/width*256;
		double	y_fac	= ((double)(data_height-1))/height*256;

		// Bounds of (cells-1)*256 keep the cell index at most data_width-2 and data_height-2, so
		// the +1 neighbours stay in range.
		double	x_bound	= (data_width-1)*256;
		double	y_bound	= (data_height-1)*256;

		for (int i=0;i<points.size;i++)
		{
			// Points with a NaN x get NO_HEIGHT_SHORT without being mapped.
			if (Double.isNaN(points.x[i]))
			{
				field[i]	= NO_HEIGHT_SHORT;
				continue;
			}
			double	d_col	= (points.x[i]-min_x)*x_fac;
			double	d_row	= (points.y[i]-min_y)*y_fac;

			if ((d_col < 0)
				|| (d_col >= x_bound)
				|| (d_row < 0)
				|| (d_row >= y_bound))
			{
				field[i] = NO_HEIGHT_SHORT;
			} else
			{
				// fixed point coordinates: upper bits index, lower 8 bits sub-cell fraction
				int	col	= (int)d_col;
				int	row	= (int)d_row;

				if (interpolate)
				{
					// Example: min_x 0, width 10, data_width 5 and x 3.7 give d_col 378.88, so col
					// 378, col_sub 122 (about 0.48 of a cell) and cell column 1.
					int	col_sub	= col&0xff;
					int	row_sub	= row&0xff;

					int	rev_col_sub	= 0x100-col_sub;
					int	rev_row_sub	= 0x100-row_sub;

					row	>>>= 8;
					col	>>>= 8;

					// noDataAround is consulted before blending, so no missing marker enters the
					// weighted sum.
					if (noDataAround(data, row, col))
					{
						field[i] = NO_HEIGHT_SHORT;
						continue;
					}

					// The four weights are products of 8-bit fractions and add up to 0x100*0x100,
					// so shifting right by 16 scales the weighted sum back to a height.
					field[i]=
						(short)((rev_row_sub*rev_col_sub*(int)(data[row][col])
						+ (row_sub*rev_col_sub*(int)(data[row+1][col]))
						+ (rev_row_sub*col_sub*(int)(data[row][col+1]))
						+ (row_sub*col_sub*(int)(data[row+1][col+1])))>>>16);
				} else
				{
					// Shifting out the 8 fraction bits selects the lower-index cell sample.
					field[i]	= data[row>>>8][col>>>8];
				}
			}
		}
	}

	/**
	 * Uses the same fixed-point mapping as getHeightField, but writes both slope angles packed
	 * into one short per point. Points outside the tile get -32768, which getRealGradientX and
	 * getRealGradientY each decode to 0.0.
	 */
	public void getGradientField(DoublePointBuffer points, short[] field)
	{
		if (data == null) return;

		double	x_fac	= ((double)(data_width-1))/width*256;
		double	y_fac	= ((double)(data_height-1))/height*256;
		double	x_bound	= (data_width-1)*256;
		double	y_bound	= (data_height-1)*256;

		for (int i=0;i<points.size;i++)
		{
			double	d_col	= (points.x[i]-min_x)*x_fac;
			double	d_row	= (points.y[i]-min_y)*y_fac;

			if ((d_col < 0)
				|| (d_col >= x_bound)
				|| (d_row < 0)
				|| (d_row >= y_bound))
			{
				field[i] = -32768;
			} else
			{
				int	col	= (int)d_col;
				int	row	= (int)d_row;

				if (interpolate)
				{
					int	col_sub	= col&0xff;
					int	row_sub	= row&0xff;

					int	rev_col_sub	= 0x100-col_sub;
					int	rev_row_sub	= 0x100-row_sub;

					row	>>>= 8;
					col	>>>= 8;

					// Angles are blended with the same weights, which sum to 0x10000; only the low
					// 8 bits of each result go into the packed value.
					int	gx
							= (rev_row_sub*rev_col_sub*(int)grad_x[row][col]
								+ (row_sub*rev_col_sub*(int)(grad_x[row+1][col]))
								+ (rev_row_sub*col_sub*(int)(grad_x[row][col+1]))
								+ (row_sub*col_sub*(int)(grad_x[row+1][col+1])))>>>16;

					int	gy
							= (rev_row_sub*rev_col_sub*(int)(grad_y[row][col])
								+ (row_sub*rev_col_sub*(int)(grad_y[row+1][col]))
								+ (rev_row_sub*col_sub*(int)(grad_y[row][col+1]))
								+ (row_sub*col_sub*(int)(grad_y[row+1][col+1])))>>>16;

					// x gradient in the high byte, y gradient in the low byte
					field[i] = (short)((gx&0xff)<<8 | (gy&0xff));
				} else
				{
					row	>>>= 8;
					col	>>>= 8;

					// Masking with 0xff keeps a negative byte's sign extension from spilling into
					// the other half of the short.
					field[i]	= (short)((grad_x[row][col]&0xff)<<8
											| (grad_y[row][col]&0xff));
				}
			}
		}
	}

	/**
	 * Single-point form of getHeightField that returns the raw short: NO_HEIGHT_SHORT when there
	 * is no grid, the point is outside, or noDataAround reports a missing neighbour.
	 */
	@Override
	public short getHeightShort(DoublePoint point)
	{
		if (data == null) return NO_HEIGHT_SHORT;

		double	x_fac	= ((double)(data_width-1))/width*256;
		double	y_fac	= ((double)(data_height-1))/height*256;
		double	x_bound	= (data_width-1)*256;
		double	y_bound	= (data_height-1)*256;

		double	d_col	= (point.x-min_x)*x_fac;
		double	d_row	= (point.y-min_y)*y_fac;

		if ((d_col < 0)
			|| (d_col >= x_bound)
			|| (d_row < 0)
			|| (d_row >= y_bound))
		{
			return NO_HEIGHT_SHORT;
		} else
		{
			int	col	= (int)d_col;
			int	row	= (int)d_row;

			if (interpolate)
			{
				int	col_sub	= col&0xff;
				int	row_sub	= row&0xff;

				int	rev_col_sub	= 0x100-col_sub;
				int	rev_row_sub	= 0x100-row_sub;

				row	>>>= 8;
				col	>>>= 8;

				if (noDataAround(data, row, col))
				{
					return NO_HEIGHT_SHORT;
				}

				return
					(short)((rev_row_sub*rev_col_sub*(int)(data[row][col])
					+ (row_sub*rev_col_sub*(int)(data[row+1][col]))
					+ (rev_row_sub*col_sub*(int)(data[row][col+1]))
					+ (row_sub*col_sub*(int)(data[row+1][col+1])))>>>16);
			} else
			{
				return data[row>>>8][col>>>8];
			}
		}
	}

	/**
	 * Single-point form of getGradientField; no grid or an outside point returns 0, which decodes
	 * to zero slope in both directions, just like -32768.
	 */
	@Override
	public short getGradientShort(DoublePoint point)
	{
		if (data == null) return 0;

		double	x_fac	= ((double)(data_width-1))/width*256;
		double	y_fac	= ((double)(data_height-1))/height*256;

		double	x_bound	= (data_width-1)*256;
		double	y_bound	= (data_height-1)*256;

		double	d_col	= (point.x-min_x)*x_fac;
		double	d_row	= (point.y-min_y)*y_fac;

		if ((d_col < 0)
			|| (d_col >= x_bound)
			|| (d_row < 0)
			|| (d_row >= y_bound))
		{
			return 0;
		} else
		{
			int	col	= (int)d_col;
			int	row	= (int)d_row;

			if (interpolate)
			{
				int	col_sub	= col&0xff;
				int	row_sub	= row&0xff;

				int	rev_col_sub	= 0x100-col_sub;
				int	rev_row_sub	= 0x100-row_sub;

				row	>>>= 8;
				col	>>>= 8;

				int	gx
					= (rev_row_sub*rev_col_sub*(int)grad_x[row][col]
						+ (row_sub*rev_col_sub*(int)(grad_x[row+1][col]))
						+ (rev_row_sub*col_sub*(int)(grad_x[row][col+1]))
						+ (row_sub*col_sub*(int)(grad_x[row+1][col+1])))>>>16;

				int	gy
						= (rev_row_sub*rev_col_sub*(int)(grad_y[row][col])
							+ (row_sub*rev_col_sub*(int)(grad_y[row+1][col]))
							+ (rev_row_sub*col_sub*(int)(grad_y[row][col+1]))
							+ (row_sub*col_sub*(int)(grad_y[row+1][col+1])))>>>16;

				return (short)((gx&0xff)<<8 | (gy&0xff));
			} else
			{
				row	>>>= 8;
				col	>>>= 8;
				return (short)((grad_x[row][col]&0xff)<<8
									| (grad_y[row][col]&0xff));
			}
		}
	}



	/**
	 * Scans every sample except NO_HEIGHT_SHORT, starting from the opposite extremes so the first
	 * valid sample sets both bounds.
	 */
	protected void computeMinMaxHeight()
	{
		data_min	= Short.MAX_VALUE;
		data_max	= Short.MIN_VALUE;
		short	value;

		for (int y=0;y<data_height;y++)
		{
			for (int x=0;x<data_width;x++)
			{
				value	= data[y][x];

				if (value != NO_HEIGHT_SHORT)
				{
					if (value < data_min) data_min	= value;
					if (value > data_max) data_max	= value;
				}
			}
		}
	}

	/**
	 * Builds a table that maps slope to angle, then for each sample takes the height difference
	 * between its left and right and its lower and upper neighbours. At the border, or next to a
	 * missing sample, the sample itself stands in for that neighbour. The result is stored through
	 * atanEntry.
	 */
	protected void computeGradients()
	{
		grad_x	= new byte[data_height][];
		grad_y	= new byte[data_height][];

		double	col_step	= width/data_width;

		int		index_1, index_2, atan_tab_shift;
		byte[]	atan_tab	= new byte[4048];
		double	atan_tab_step	= 0.01;
		double	grad_fac;

		int		i;

		// Shifting by half the table length centres it, so negative slopes get indices too.
		atan_tab_shift	= atan_tab.length/2;

		// lookup table: slope (in atan_tab_step units) to angle in degrees
		for (i=0;i<atan_tab.length;i++)
		{
			atan_tab[i]	= (byte)(180.0*Math.atan((i-atan_tab_shift)*atan_tab_step)/Math.PI);
		}

		// grad_fac folds the height scale, the cell size and the table step into one factor, so a
		// raw difference per cell times grad_fac is a slope in table steps. Example: a difference
		// of 20 raw units across two cells is 10 per cell, giving 10*height_scale/(col_step*0.01).
		grad_fac	= height_scale/(col_step*atan_tab_step);
		double	grad_fac_y	= height_scale/((height/data_height)*atan_tab_step);

		double	grad;

		for (int row=0;row<data_height;row++)
		{
			grad_x[row]	= new byte[data_width];
			grad_y[row]	= new byte[data_width];
			for (int col=0;col<data_width;col++)
			{
				index_1		= col-1;
				index_2		= col+1;

				if ((index_1 < 0)
					|| (data[row][index_1] == NO_HEIGHT_SHORT))
				{
					index_1	= col;
				}

				if ((index_2 >= data_width)
					|| (data[row][index_2] == NO_HEIGHT_SHORT))
				{
					index_2	= col;
				}

				// When both neighbours fall back to the sample itself there is no difference to
				// take, and grad_x keeps the 0 its new row was created with.
				if (index_1 != index_2)
				{
					// Dividing by index_2-index_1, which is 1 or 2, gives the per-cell change for
					// one-sided and central differences alike.
					grad	= (data[row][index_2]-data[row][index_1])
									*grad_fac/(index_2-index_1);
					grad_x[row][col]	= atanEntry(atan_tab, grad);
				}

				index_1		= row-1;
				index_2		= row+1;

				if ((index_1 < 0)
					|| (data[index_1][col] == NO_HEIGHT_SHORT))
				{
					index_1	= row;
				}

				if ((index_2 >= data_height)
					|| (data[index_2][col] == NO_HEIGHT_SHORT))
				{
					index_2	= row;
				}

				if (index_1 == index_2)
				{
					grad_y[row][col]	= 0;
				} else
				{
					grad	= (data[index_2][col]-data[index_1][col])
								*grad_fac_y/(index_2-index_1);
					grad_y[row][col]	= atanEntry(atan_tab, grad);
				}
			}
		}
	}

	public void clearMemory(DrawPointTransformation transform)
	{
	}

	public void requestLoad(DrawPointTransformation transform)
	{
	}

	/**
	 * Factor from raw short samples to real heights; 1.0 until the property-based init replaces
	 * it.
	 */
	double			height_scale	= 1.0;

	/**
	 * data_height counts rows along y and data_width counts columns along x in data.
	 */
	int				data_height		= 0, data_width		= 0;
	short			data_min		= 0;
	short			data_max		= 0;

	double			min_x, min_y;
	double			width, height;

	/**
	 * Samples indexed [row][col], with the row growing with y and the column with x; grad_x and
	 * grad_y have the same shape and hold angles that index gradient_table after adding 89.
	 */
	short[][]	data;
	byte[][]	grad_x;
	byte[][]	grad_y;

	boolean	interpolate		= false;

	// tangent of the angles -89..89 degrees, indexed by angle+89
	static	double[]	gradient_table	= null;
	/**
	 * Filled once when the class loads; stopping at ±89 keeps every entry finite.
	 */
	static
	{
		gradient_table	= new double[179];
		for (int i=-89;i<=89;i++)
		{
			gradient_table[i+89]	= Math.tan(((double)i)/180.0*Math.PI);
		}
	}
}
