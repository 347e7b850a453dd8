/*
 * Keeps a growable pair of parallel float arrays holding size points; x and y are public and may
 * be longer than size. All reallocation goes through setCapacity, which ensureCapacity calls
 * whenever an add, insert or setSize needs room, growing the arrays by half at each step.
 * addPoint, removePoint, trim and the copy methods reach setCapacity and remove through virtual
 * calls, so a subclass that overrides those two keeps its own per-point arrays in step.
 */
package com.galrodor.map.geomap.geo;

public class FloatPointBuffer
{
    /**
     * Point i is (x[i], y[i]) for i < size; both arrays are always allocated, resized and released
     * together, so they have the same length.
     */
    public float[] x = null;
    public float[] y = null;
    public int size = 0;
 
    /*
     * Constructors
     */
    public FloatPointBuffer()
    {
        super();
    }

    public FloatPointBuffer(int initialSize)
    {
        setCapacity(initialSize) ;
    }

    public FloatPointBuffer(int initialSize, boolean use3D)
    {
        setCapacity(initialSize) ;
    }

    /**
     * Copies only the first fs.size points into arrays sized exactly to them; an empty source
     * leaves x and y null until the first add.
     */
    public FloatPointBuffer(FloatPointBuffer fs)
    {
    	if(fs.size > 0)
        {
        	setCapacity(fs.size);
            size = fs.size;
        	System.arraycopy(fs.x, 0, x, 0, size);
        	System.arraycopy(fs.y, 0, y, 0, size);
        }
    }
     
    public void copyFrom(FloatPointBuffer buffer)
    {
    	copyFrom(buffer, 0, buffer.size);
    }
    
    public void copyFrom(FloatPointBuffer buffer, int offset, int num)
    {
    	// setSize grows the arrays when needed; the source must hold at least offset+num points.
    	setSize(num) ;
		if(num > 0)
		{
        	System.arraycopy(buffer.x, offset, x, 0, num);
        	System.arraycopy(buffer.y, offset, y, 0, num);
		}
    }

    public void copyFrom(DoublePointBuffer buffer)
    {
    	copyFrom(buffer, 0, buffer.size);
    }
    
    public void copyFrom(DoublePointBuffer buffer, int offset, int num)
    {
    	// Doubles are narrowed by cast, so the copies keep only float precision.
    	setSize(num) ;
		final double[] other_x = buffer.x ;
		final double[] other_y = buffer.y ;
		float[] ix = x ;
		float[] iy = y ;
		for(int i = 0 ; i < num ; i++)
		{
			ix[i] = (float)other_x[i+offset] ;
			iy[i] = (float)other_y[i+offset] ;
		}
    }
    
     /**
      * Grows capacity once for the whole batch, then appends all of fg's points after the current
      * ones.
      */
     protected void addPoints(FloatPointBuffer fg)
     {
        if(fg.size == 0) return;
        ensureCapacity(size+fg.size);
        System.arraycopy(fg.x, 0, x, size, fg.size);
        System.arraycopy(fg.y, 0, y, size, fg.size);
        size += fg.size;
     }
    
    /*
     * Principal methods for manipulating the buffer
     */

    public final int getSize()
    {
        return size;
    }
    
    public final boolean isEmpty()
    {
        return (size == 0);
    }

    // use very carefully
    public final void setSize(int argSize)
    {
       if(x == null || argSize > x.length) ensureCapacity(argSize) ;
       size = argSize;
    }

    public void clear()
    {
        // The arrays are kept for reuse; only the count resets.
        size = 0;
    }
    
    // add a point to the buffer ; the capacity expands if needed
    public final int addPoint(float px, float py)
    {
      if(x == null || size >= x.length) ensureCapacity(size+1);
      x[size] = px;
      y[size] = py;
      return size++;
    }
    
    // insert a point in the line
    public final int insertPoint(int index, float px, float py)
    {
      if(x == null || size >= x.length) ensureCapacity(size+1);
      if(index < size)
      {
         System.arraycopy(x, index, x, index+1, size-index) ;
         System.arraycopy(y, index, y, index+1, size-index) ;
      }
      x[index] = px;
      y[index] = py;
      return size++;
    }
    
    /**
     * Reallocates to exactly capacity, lowering size to drop points beyond it; a capacity equal to
     * the current length changes nothing.
     */
    public void setCapacity(int capacity)
    {
      if(x == null || capacity != x.length)
      {
        final float[] new_x = new float[capacity];
        final float[] new_y = new float[capacity];
        if(size > capacity) size = capacity;
        if(x != null && size > 0)
        {
            System.arraycopy(x, 0, new_x, 0, size);
            System.arraycopy(y, 0, new_y, 0, size);
        }
        x = new_x;
        y = new_y;
      }
    }

    public void trim()
    {
        setCapacity(size);
    }
    
     /**
      * Ensure capacity of the arrays are enough to hold at least n points.
      * The capacity grows by a factor of 1.5 until it is large enough.
      * 
      * @param capacity the minimum number of points to hold
      */
    public final void ensureCapacity(final int capacity)
    {
        if(x == null || x.length < capacity)
        {
            // Growth starts from at least 2 and adds half each round: from length 2 needing 5 it
            // goes 2, 3, 4, 6.
            int new_length = (x != null && x.length >= 2) ? x.length : 2;
            while(new_length < capacity) new_length += new_length >> 1; // *1.5
            setCapacity(new_length);
        }
    }
    
    /**
     * add last point equal to first if not already
     */
    public void close()
    {
        // Compares exact float values, so a last point differing from the first only by rounding
        // still gets a closing copy.
        if(size >= 2 && (x[0] != x[size-1] || y[0] != y[size-1])) addPoint(x[0], y[0]) ;
    }
    
    /**
     * remove a point from the buffer
     */
    public void removePoint(int index)
    {
        // Goes through remove, so a subclass override keeps its own arrays in step.
        remove(index, 1);
    }

    // add geometry to bounding box
    public final void addToBoundingBox(FloatBoundingBox bb)
    {
      if(size == 0) return;
      float xleft = Float.MAX_VALUE;
      float ybottom = Float.MAX_VALUE;
      float xright = -Float.MAX_VALUE;
      float ytop = -Float.MAX_VALUE;
      final float[] lx = x;
      final float[] ly = y;
      for(int i = 0; i < size; i++)
      {
         final float cx = lx[i];
         final float cy = ly[i];
         if(cx < xleft) xleft = cx;
         if(cy < ybottom) ybottom = cy;
         if(cx > xright) xright = cx;
         if(cy > ytop) ytop = cy;
      }
      // A negative dx marks the box as unset, so it is replaced instead of merged; points (1,1)
      // and (3,4) with a box at (0,2) sized 2×1 give x=0, y=1, dx=3, dy=3.
      if(bb.dx >= 0)       //bounding box correction (if prev. defined)
      {
         final float cx = bb.x + bb.dx;
         final float cy = bb.y + bb.dy;
         if(bb.x < xleft) xleft = bb.x;
         if(bb.y < ybottom) ybottom = bb.y;
         if(cx > xright) xright = cx;
         if(cy > ytop) ytop = cy;
      }
      bb.x = xleft;
      bb.y = ybottom;
      bb.dx = xright-xleft;
      bb.dy = ytop-ybottom;
    }
    
    // remove num points starting at index from
    public void remove(int from, int num)
    {
        if(num < 1 || from >= size) return ;
        // A range reaching the end just truncates: remove(3, 9) on 5 points leaves 3.
        if(from + num >= size)
        {
            size = from ;
        }
        else
        {
            System.arraycopy(x, from+num, x, from, size-(from+num)) ;
            System.arraycopy(y, from+num, y, from, size-(from+num)) ;
            size -= num ;
        }
    }
    
    //Warning: use very carefully !!
    public final void swap(FloatPointBuffer buffer)
    {
        // Exchanges array references and sizes without copying.
        final float[] other_x = buffer.x;
        final float[] other_y = buffer.y;
        final int other_size = buffer.size;
        buffer.x = x ;
        buffer.y = y ;
        buffer.size = size ;
        x = other_x ;
        y = other_y ;
        size = other_size ;
    }
    
    public void release()
    {
        // Drops the arrays; later adds reallocate them starting from length 2.
        size = 0 ;
        x = null ;
        y = null ;
    }
    
 	/**
 	 * Prints as [(x,y),...] using the float values' default text.
 	 */
 	public String toString()
 	{
 		StringBuffer result = new StringBuffer() ;
        result.append("[") ;
        for(int i = 0 ; i < size ; i++)
        {
        	if(i > 0) result.append(",") ;
            result.append("(") ;
            result.append(x[i]) ;
            result.append(",") ;
            result.append(y[i]) ;
            result.append(")") ;
        }
        result.append("]");
        return result.toString();
 	}
}
