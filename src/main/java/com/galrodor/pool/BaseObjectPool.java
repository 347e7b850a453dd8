/*
 * Holds the closed flag that pool implementations share: close sets it, and assertOpen lets their
 * lending and adding methods refuse work once it is set.
 */
package com.galrodor.pool;

public abstract class BaseObjectPool implements ObjectPool
{
    /**
     * Volatile, so isClosed sees a close from another thread without taking a lock.
     */
    private volatile boolean _closed = false;

    public void close() throws Exception
    {
        _closed = true;
    }

    public final boolean isClosed()
    {
        return _closed;
    }

    /**
       @exception IllegalStateException once the pool has been closed
    **/
    protected final void assertOpen() throws IllegalStateException
    {
        if( _closed )
        {
            throw new IllegalStateException("Pool not open");
        }
    }
}
