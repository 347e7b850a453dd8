package com.galrodor.map.geomap.layout.street.style;

import com.galrodor.map.geomap.util.buffer.ObjectBuffer;

import java.util.Enumeration;

/**
 * Enumerates the values of a pattern/value table, i.e. the entries at odd indices.
 */
class MatcherValuesEnumeration
implements Enumeration
{
    ObjectBuffer vec = null;
    int size = 0;
    /**
     * Values sit at odd indices, so iteration starts at 1 and steps by 2.
     */
    int index = 1;

    public MatcherValuesEnumeration(ObjectBuffer vec)
    {
        this.vec = vec;
        // The size is fixed here, so entries added after creation are not enumerated.
        this.size = vec.size;
    }

    public boolean hasMoreElements()
    {
        return index < size;
    }

    public Object nextElement()
    {
        Object result = vec.obj[index];
        index += 2;
        return result;
    }
}
