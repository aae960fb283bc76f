/*
 * Wraps a Commons Pool GenericObjectPool of Thrift clients built by TSimpleClientFactory and adds
 * borrow, return and invalidate counters. The constructor opens a set number of connections right
 * away. Callers then borrow a client, use it, and either return it or invalidate it when it fails.
 * Borrowing and reconfiguration both hold the shared lock, so updateConnectionConfig can drain and
 * refill the pool against a new host without a borrow slipping in between. Pool sizing and the
 * background idle checks come from getPoolConfig.
 */
package com.quadeno.jcore.thriftutil;

import java.util.NoSuchElementException;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;

public final class TSimpleClientPool<_TServiceClient extends TServiceClient>	// pattern adapter of GenericObjectPool
{
	private	GenericObjectPool		_genericPool	= null;
	/**
	 * These counters only increase, and each counts calls that passed a non-null client to or from
	 * the pool.
	 */
	private	volatile long			_borrowCount	= 0;
	private volatile long			_returnCount	= 0;
	private volatile long			_invalidCount	= 0;
	private	TSimpleClientFactory<_TServiceClient>		_cliFactory	= null;
        /**
         * Public monitor taken by borrowObject and updateConnectionConfig; returnObject and
         * invalidateObject do not take it.
         */
        public Object lock = new Object();
        TServiceClientFactory<_TServiceClient> 		_serviceCliFactory	= null;
        
	public TSimpleClientPool(TServiceClientFactory<_TServiceClient> serviceCliFactory, String host, int port, int timeout, int maxcon, int init) throws Exception
	{
		GenericObjectPool.Config poolConfig	= this.getPoolConfig(maxcon);
		_serviceCliFactory		    = serviceCliFactory;
                _cliFactory	            = new TSimpleClientFactory<_TServiceClient>(_serviceCliFactory, host, port, timeout);
		_genericPool				= new GenericObjectPool(_cliFactory, poolConfig);
		// Opens init connections up front; a connect failure closes the pool and propagates out of
		// the constructor.
		try {
			initClient(init);
		} catch (Exception ex) {
			_genericPool.close();
			throw ex;
		}
	}
        
	public void updateConnectionConfig(String host, int port, int timeout, int maxcon, int init) throws Exception 
	{
		// The factory gets the new host first, so every connection created after the drain uses
		// the new settings.
		_cliFactory.updateConnectionConfig(host, port, timeout);
                synchronized (lock) {
                    // clear destroys only idle clients, so this loop keeps spinning until every
                    // borrowed client has been returned or invalidated, while borrowers wait on
                    // the lock.
                    while ((_genericPool.getNumActive() > 0) || (_genericPool.getNumIdle() > 0)) 
                    {
                            _genericPool.clear();
                            _genericPool.evict();
                    }
                    _genericPool.setConfig(this.getPoolConfig(maxcon));
                    this.initClient(init);
                }
	}

	public GenericObjectPool.Config getPoolConfig(int maxcon) 
	{
		GenericObjectPool.Config pooConf	= new GenericObjectPool.Config();
		// Only half of maxcon is used, e.g. maxcon 10 gives 5 active and 5 idle; maxcon 1 gives 1.
		pooConf.maxIdle						= Math.max(1, maxcon / 2);
		pooConf.minIdle						= 0; 
                pooConf.maxActive					= Math.max(1, maxcon / 2);
		// A negative maxWait combined with the block action makes borrowObject wait without limit
		// when all maxActive clients are out.
		pooConf.maxWait						= -1L; 
		pooConf.whenExhaustedAction			= GenericObjectPool.WHEN_EXHAUSTED_BLOCK;
		pooConf.testOnBorrow				= false;
		pooConf.testOnReturn				= false;
                // Every 10 seconds the evictor runs validateObject on idle clients, which pings
                // each one, and drops those that fail.
                pooConf.testWhileIdle				= true;
                pooConf.timeBetweenEvictionRunsMillis	= 1000L * 10;
		// A value of -1 makes each eviction run examine every idle client.
		pooConf.numTestsPerEvictionRun		= -1;
                // Idle clients are destroyed after an hour unused, even if ping still succeeds.
                pooConf.minEvictableIdleTimeMillis	= 1000L * 60 * 60; // 1hour
                pooConf.softMinEvictableIdleTimeMillis = -1L;
		// With FIFO order the longest-idle client is handed out first, so use cycles through all
		// connections.
		pooConf.lifo						= false;
		return pooConf;
	}
	
	public long getBorrowCount() 
	{
		return _borrowCount;
	}
        
	public long getInvalidCount() 
	{
		return _invalidCount;
	}
	public long getReturnCount() 
	{
		return _returnCount;
	}
	
	public _TServiceClient borrowObject() throws Exception, NoSuchElementException, IllegalStateException 
	{
                synchronized (lock) {
                    // When the pool is exhausted this call blocks while still holding the lock,
                    // which also holds up other borrowers and updateConnectionConfig.
                    _TServiceClient ret = (_TServiceClient)_genericPool.borrowObject();
                    if (ret != null) 
                    {
                            _borrowCount++;
                    }
                    return ret;
                }
	}

	public _TServiceClient borrowClient() throws Exception, NoSuchElementException, IllegalStateException
	{
		return this.borrowObject();
	}

	public void returnClient(_TServiceClient obj) throws Exception
	{
		returnObject(obj);
	}

	public void returnObject(_TServiceClient obj) throws Exception 
	{
		if (obj == null) {
			return;
		}
		_genericPool.returnObject(obj);
		_returnCount++;
	}
	
	public void invalidateObject(_TServiceClient obj) throws Exception 
	{
		if (obj == null) {
			return;
		}
		_genericPool.invalidateObject(obj);
		// Invalidation destroys the client through destroyObject, which closes its transport
		// instead of returning it to the idle set.
		_invalidCount++;
	}

	/**
	 * Reports a failed invalidation as false and prints the exception instead of throwing it.
	 */
	public boolean invalidClientExless(_TServiceClient obj)
	{
		try
		{
			invalidateObject(obj);
			return true;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
	}
	
	public void initClient(int num) throws Exception, IllegalStateException, UnsupportedOperationException 
	{
		// Each addObject opens a connection through makeObject and stores it as idle; a failure
		// stops the loop and leaves the earlier connections in the pool.
		for (int i = 0; i < num; i++) {
			_genericPool.addObject();
		}
	}
	
	public void addObject() throws Exception, IllegalStateException, UnsupportedOperationException 
	{
		_genericPool.addObject();
	}
	
	public int getNumIdle() throws UnsupportedOperationException 
	{
		return _genericPool.getNumIdle();
	}
	
	public int getNumActive() throws UnsupportedOperationException 
	{
		return _genericPool.getNumActive();
	}
	
	public void clear() throws Exception, UnsupportedOperationException 
	{
		_genericPool.clear();
	}

	public void close() throws Exception
	{
		_genericPool.close()	;
	}
	
}
