/*
 * Contract for pools that lend out objects: borrowObject hands one out, and returnObject or
 * invalidateObject takes it back, as counted by getNumActive and getNumIdle.
 */
package com.galrodor.pool;

public interface ObjectPool
{
    Object borrowObject() throws Exception;

    void returnObject(Object obj) throws Exception;

    void invalidateObject(Object obj) throws Exception;

    void addObject() throws Exception;

    int getNumIdle();

    int getNumActive();

    void clear();

    void close() throws Exception;

    void setFactory(PoolableObjectFactory factory) throws IllegalStateException;
}
