/*
 * Lends objects from a stack of idle ones and makes new ones through the factory when the stack is
 * empty. Each borrow activates the object and counts it as active. A return passivates the object
 * and pushes it back, while invalidate destroys it instead. Both lower the count, so the count
 * stays right only if each borrowed object comes back exactly once, through one of the two.
 */
package com.galrodor.pool.impl;

import java.util.Stack;

import com.galrodor.pool.BaseObjectPool;
import com.galrodor.pool.PoolableObjectFactory;

/**
   A pool keeping its idle objects on a stack, so the most recently returned one is served first.
**/
public class StackObjectPool extends BaseObjectPool
{
    private Stack _pool = new Stack();
    private PoolableObjectFactory _factory = null;
    private int _numActive = 0;

    public StackObjectPool(PoolableObjectFactory factory)
    {
        _factory = factory;
    }

    public synchronized Object borrowObject() throws Exception
    {
        assertOpen();
        // If activateObject throws, the popped object is neither pushed back nor counted.
        Object obj = _pool.empty() ? _factory.makeObject() : _pool.pop();
        _factory.activateObject(obj);
        _numActive++;
        return obj;
    }

    public synchronized void returnObject(Object obj) throws Exception
    {
        _numActive--;
        _factory.passivateObject(obj);
        _pool.push(obj);
    }

    public synchronized void invalidateObject(Object obj) throws Exception
    {
        _numActive--;
        _factory.destroyObject(obj);
    }

    public synchronized void addObject() throws Exception
    {
        assertOpen();
        Object obj = _factory.makeObject();
        _factory.passivateObject(obj);
        _pool.push(obj);
    }

    public synchronized int getNumIdle()
    {
        return _pool.size();
    }

    public synchronized int getNumActive()
    {
        return _numActive;
    }

    public synchronized void clear()
    {
        while( !_pool.empty() )
        {
            try
            {
                _factory.destroyObject(_pool.pop());
            }
            catch(Exception e)
            {
                // ignore error, keep destroying the rest
            }
        }
    }

    /**
     * Not synchronized itself: the flag is set first so new borrows fail, then clear takes the
     * lock to destroy the idle objects; objects returned afterwards are still pushed.
     */
    public void close() throws Exception
    {
        super.close();
        clear();
    }

    public synchronized void setFactory(PoolableObjectFactory factory) throws IllegalStateException
    {
        assertOpen();
        // Idle objects are destroyed with the old factory before the swap, and lent ones would
        // otherwise come back through a factory that did not make them.
        if( _numActive > 0 )
        {
            throw new IllegalStateException("Objects are already active");
        }
        clear();
        _factory = factory;
    }
}
