/*
 * Keeps idle pooled objects in a growable array used as a stack, with the factory doing all
 * creation, activation, passivation and destruction under the pool's lock. borrowObject takes the
 * most recently returned object, or asks the factory for a new one when none is idle, and
 * activates it either way. returnObject passivates the object and pushes it, doubling the array
 * when full. clear destroys every idle object and shrinks the array back to its start size, and
 * setFactory clears before switching factories.
 */
package com.galrodor.pool.impl;

import com.galrodor.pool.BaseObjectPool;
import com.galrodor.pool.ObjectPool;
import com.galrodor.pool.PoolableObjectFactory;

public class SimpleObjectPool extends BaseObjectPool implements ObjectPool
{
    /**
     * Initial capacity, and also the size clear shrinks the array back to.
     */
    private static final int START_SIZE = 10;

    private Object[] _pool = null;
    private PoolableObjectFactory _factory = null;
    /**
     * Slots 0 to _numIdle-1 hold idle objects, and the top of the stack is at _numIdle-1.
     */
    private int _numIdle = 0;

    public SimpleObjectPool(PoolableObjectFactory factory)
    {
        _pool = new Object[START_SIZE];
        _factory = factory;
    }

    public synchronized Object borrowObject() throws Exception
    {
        Object obj;
        // If activateObject below throws, the exception propagates and the borrowed object is not
        // put back into the pool.
        if( _numIdle == 0 )
        {
            obj = _factory.makeObject();
        }
        else
        {
            _numIdle--;
            obj = _pool[_numIdle];
        }
        _factory.activateObject(obj);
        return obj;
    }

    public synchronized void returnObject(Object obj) throws Exception
    {
        _factory.passivateObject(obj);
        // With 10 slots all filled, returning an eleventh object copies them into a 20-slot array
        // first.
        if( _pool.length == _numIdle )
        {
            int newSize = _pool.length * 2;
            Object[] pool = new Object[newSize];
            System.arraycopy(_pool, 0, pool, 0, _pool.length);
            _pool = pool;
        }
        _pool[_numIdle++] = obj;
    }

    public synchronized void invalidateObject(Object obj) throws Exception
    {
        if( _factory != null )
        {
            _factory.destroyObject(obj);
        }
        notifyAll();
    }

    public synchronized void addObject() throws Exception
    {
        // Going through returnObject means a freshly made object is passivated and grown into the
        // array like any returned one.
        returnObject(_factory.makeObject());
    }

    public synchronized int getNumIdle()
    {
        return _numIdle;
    }

    public synchronized int getNumActive()
    {
        return 0;
    }

    public synchronized void clear()
    {
        if( _factory != null )
        {
            for( int i = 0; i < _numIdle; i++ )
            {
                try
                {
                    // Each failure is swallowed so that one bad object does not stop the rest from
                    // being destroyed.
                    _factory.destroyObject(_pool[i]);
                }
                catch( Exception e )
                {
                    // continue destroying the remaining idle objects
                }
            }
        }
        _pool = new Object[START_SIZE];
        _numIdle = 0;
    }

    public void close() throws Exception
    {
        super.close();
        clear();
    }

    public synchronized void setFactory(PoolableObjectFactory factory) throws IllegalStateException
    {
        assertOpen();
        if( getNumActive() > 0 )
        {
            throw new IllegalStateException("Objects are already active");
        }
        // Clearing before the assignment lets the old factory destroy the objects it made.
        clear();
        _factory = factory;
    }
}
