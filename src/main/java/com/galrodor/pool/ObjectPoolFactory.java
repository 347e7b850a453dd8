package com.galrodor.pool;

public interface ObjectPoolFactory
{
    /**
       Creates and returns a new object pool.
       @return the newly created object pool
       @exception IllegalStateException if the pool cannot be created
    **/
    ObjectPool createPool() throws IllegalStateException;
}
