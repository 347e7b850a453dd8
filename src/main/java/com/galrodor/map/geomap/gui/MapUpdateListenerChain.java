package com.galrodor.map.geomap.gui;

/**
 * Utility class to chain together a sequence of MapUpdateListeners.
 */
public class MapUpdateListenerChain
        implements MapUpdateListener
{
/**
 * Singly linked list: one listener per link, next is null at the tail.
 */
MapUpdateListenerChain next;
MapUpdateListener listener;

public MapUpdateListenerChain(MapUpdateListener listener)
{
        this.listener = listener;
}

/**
 * Concat two listeners. Returns the combination of the two listeners.
 * @param l1 listener might be null.
 * @param l2 listener might be null.
 * @return a MapUpdateListener that represents both l1 and l2.
 */
public static final MapUpdateListener concat(MapUpdateListener l1,MapUpdateListener l2)
{
        // Returns l1 or l2 unchanged when either is null or both are the same object.
        MapUpdateListener listener;

        // trivial case
        if(l1 == null)
        {
                listener = l2;
        }
        else if(l2 == null)
        {
                listener = l1;
        }
        else if(l1 == l2)
        {
                listener = l1;
        }
        else
        {
                MapUpdateListenerChain head;
                MapUpdateListenerChain lc1;
                if(l1 instanceof MapUpdateListenerChain)
                {
                        head = (MapUpdateListenerChain)l1;
                        // If l1 is already a chain, l2 is appended to its tail, so l1 is changed
                        // in place and anyone holding it sees the addition.
                        lc1 = head.tail();
                }
                else
                {
                        head = lc1 = new MapUpdateListenerChain(l1);
                }

                // check for multiple adding
                if(head.contains(l2) || head.hasLink(l2))
                {
                        listener = head;
                }
                else
                {
                        MapUpdateListener l21;
                        if(l2 instanceof MapUpdateListenerChain)
                        {
                                l21 = l2;
                        }
                        else
                        {
                                l21 = new MapUpdateListenerChain(l2);
                        }

                        // If l2 is a chain, its whole list is linked in, so l1 and l2 share those
                        // links from then on.
                        lc1.next = (MapUpdateListenerChain)l21;
                        listener = head;
                }
        }
        return listener;
}

/**
 * Remove a chained listener.
 * @return a MapUpdateListener without l2 chained - or l1 itself
 * if l2 is no link of chain.
 */
public static final MapUpdateListener remove(MapUpdateListener l1,MapUpdateListener l2)
{
        MapUpdateListener listener;
        // For a plain listener, or null, the result is null if it equals l2, otherwise l1
        // unchanged.
        if(!(l1 instanceof MapUpdateListenerChain))
        {
                listener = (l1 == l2 ? null : l1);
        }
        else
        {
                MapUpdateListenerChain lc1 = (MapUpdateListenerChain)l1;
                if(lc1.listener == l2)
                {
                        // Removing the head returns the rest of the chain, which is null if the
                        // head was the only link.
                        listener = lc1.next;
                }
                else
                {
                        MapUpdateListenerChain c = lc1;
                        // Only the first link holding l2 is removed, by identity; the chain is
                        // changed in place and returned.
                        while(c.next != null)
                        {
                                if(c.next.listener == l2)
                                {
                                        c.next = c.next.next;
                                        break;
                                }
                                c = c.next;
                        }
                        return(lc1);
                }
        }
        return(listener);
}

protected final MapUpdateListenerChain tail()
{
        MapUpdateListenerChain result = this;
        while(result.next != null)
                result = result.next;
        return result;
}

/**
 * Compares by identity, not equals().
 */
protected final boolean contains(MapUpdateListener listener)
{
        MapUpdateListenerChain c = this;
        while (c != null)
        {
                if(c.listener == listener) return true;
                c = c.next;
        }
        return false;
}

/**
 * True if the given object is itself one of the links of this chain.
 */
private boolean hasLink(MapUpdateListener link)
{
        for(MapUpdateListenerChain c = this; c != null; c = c.next)
        {
                if(c == link) return true;
        }
        return false;
}

public void beforeMapUpdate() {
        MapUpdateListenerChain l = this;
        while (l != null)
        {
                l.listener.beforeMapUpdate();
                l = l.next;
        }
}

public void afterMapUpdate() {
        MapUpdateListenerChain l = this;
        while (l != null)
        {
                l.listener.afterMapUpdate();
                l = l.next;
        }
}

}
