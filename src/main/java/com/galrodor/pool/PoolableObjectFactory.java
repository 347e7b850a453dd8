package com.galrodor.pool;

public interface PoolableObjectFactory
{
    /** 
        Create an instance that can be served by the pool.
        @return The instance to be served.
    */
    Object makeObject() throws Exception;

    /**
       Destroys an instance no longer needed by the pool.
       @param obj the instance to be destroyed
    **/
    void destroyObject(Object obj) throws Exception;

    /**
       Ensures that the instance is safe to be returned by the pool.
       @param obj the instance to be validated
       @return true if object is valid, otherwise returns false.
    **/
    boolean validateObject(Object obj);

    /** 
        Reinitialize an instance to be returned by the pool.
    **/
    void activateObject(Object obj) throws Exception;

    /** 
        Uninitialize an instance to be returned to the pool.
    **/
    void passivateObject(Object obj) throws Exception;
}
