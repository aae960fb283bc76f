package com.quadeno.jcore.thriftutil;

import org.apache.thrift.transport.TTransport;

/**
 * Transport that goes nowhere: reads give nothing and writes are dropped. It only carries the
 * throwaway client of TSimpleClientFactory.makeTestObject.
 */
public class TNullTransport extends TTransport 
{
	private boolean _open = false;
	
	@Override
	public boolean isOpen() 
	{
		return _open;
	}
	
	@Override
	public void open() 
	{
		_open = true;
	}
	
	@Override
	public void close() 
	{
		_open = false;
	}
	
	@Override
	public int read(byte[] buf, int off, int len) 
	{
		// Reporting 0 bytes makes TTransport.readAll throw rather than loop if anything reads
		// through this transport.
		return 0;
	}
	
	@Override
	public void write(byte[] buf, int off, int len) 
	{
	}
}
