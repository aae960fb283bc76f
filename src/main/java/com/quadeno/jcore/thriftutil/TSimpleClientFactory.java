/*
 * Creates, checks and destroys Thrift service clients for an Apache Commons Pool object pool.
 * Construction stores the connection settings. It then builds one throwaway client over a null
 * transport to learn the concrete client class and its public no-argument ping method. makeObject
 * opens a real socket for each pooled client using the current host, port and timeout, and
 * updateConnectionConfig can change these for later connections. validateObject calls ping
 * reflectively to decide whether a client stays pooled, destroyObject closes the client's
 * transports, and activate and passivate do nothing.
 */
package com.quadeno.jcore.thriftutil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolFactory;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.apache.thrift.transport.TTransportFactory;

/**
 * The type parameter is the concrete client type made by the supplied Thrift client factory; the
 * pool callbacks receive Object and cast back to it.
 */
public class TSimpleClientFactory<_TServiceClient extends TServiceClient> implements PoolableObjectFactory 
{
	private	TServiceClientFactory<_TServiceClient> _serviceCliFactory = null;
	private String 					_host;
	private int 					_port;
	private int 					_timeout;
	private TTransportFactory		_tranportFactory;
	private TProtocolFactory		_protoFactory;
	/**
	 * Stays null when the client class has no public no-argument ping(), and then validateObject
	 * reports every client invalid.
	 */
	private Method					_pingMethod;
	
	/**
	 * Runtime class of the test client, used for the ping lookup and shown in toString and in
	 * connection error messages.
	 */
	Class						_cliClass;
	
	public TSimpleClientFactory(TServiceClientFactory<_TServiceClient> cliFactory, String host, int port, int timeout) 
	{
		// The default stack is a framed transport with the binary protocol, so the server must use
		// the same framing and protocol for calls to succeed.
		_init(cliFactory, host, port, timeout, new TFramedTransport.Factory(), new TBinaryProtocol.Factory());
	}
	
	public TSimpleClientFactory(TServiceClientFactory<_TServiceClient> cliFactory, String host, int port, int timeout, TTransportFactory transFactory, TProtocolFactory protoFactory) 
	{
		_init(cliFactory, host, port, timeout, transFactory, protoFactory);
	}
	
	/**
	 * The fields must be assigned before makeTestObject runs, because it calls the stored client
	 * factory.
	 */
	private void _init(TServiceClientFactory<_TServiceClient> cliFactory, String host, int port, int timeout, TTransportFactory transFactory, TProtocolFactory protoFactory) 
	{
		_serviceCliFactory	= cliFactory;
		_host				= host;
		_port				= port;
		_timeout			= timeout;
		_tranportFactory	= transFactory;
		_protoFactory		= protoFactory;
	
		Method method = null; 
		TServiceClient testCli = makeTestObject();
		try 
		{
		
		     _cliClass = testCli.getClass();
			// A lookup failure is printed and leaves method null.
			method = _cliClass.getMethod("ping");
		} 
		catch (NoSuchMethodException ex) 
		{
			ex.printStackTrace();
		} 
		catch (SecurityException ex) 
		{
			ex.printStackTrace();
		}
		_pingMethod = method;
	}
	
	/**
	 * Only connections made after this call use the new values; clients already in the pool keep
	 * their open sockets.
	 */
	public void updateConnectionConfig(String host, int port, int timeout) 
	{
		_host		= host;
		_port		= port;
		_timeout	= timeout;
	}
	
	@Override
	public String toString() 
	{
		return String.format("TSimpleClientFactory{__cliClass=%s,host=%s,port=%d,timeout=%d}", _cliClass, _host, _port, _timeout);
	}
	
	@Override
	public Object makeObject() throws Exception 
	{
		try 
		{
			// The timeout goes to TSocket as its socket timeout in milliseconds.
			TSocket socket = new TSocket(_host, _port, _timeout);
			TTransport transport = _tranportFactory.getTransport(socket);
			TProtocol protocol = _protoFactory.getProtocol(transport);
			// Opening here, before the client is built, makes an unreachable host fail inside
			// makeObject instead of on the first remote call.
			transport.open();
			return _serviceCliFactory.getClient(protocol);
		} catch (Exception e) {
			// The new message appends the class, host, port and timeout, and the original
			// exception is kept as the cause.
			throw new Exception(String.format("%s__cliClass=%s,host=%s,port=%d,timeout=%d", e.getMessage(), _cliClass, _host, _port, _timeout), e);
		}
	}
	
	@Override
	public void destroyObject(Object obj) throws Exception 
	{
		if (obj == null) 
		{
			return;
		}
		
		_TServiceClient cli = (_TServiceClient)obj;
		TTransport itrans = cli.getInputProtocol().getTransport();
		TTransport otrans = cli.getOutputProtocol().getTransport();
		if (itrans != null) {	itrans.close();		}
		// Input and output protocols often share one transport, so the identity check closes a
		// shared transport only once.
		if (otrans != null && otrans != itrans) {	otrans.close();		}
	}
	
	// builds a client over a null transport, used only to find the client class and its ping method
	protected _TServiceClient makeTestObject() 
	{
		TTransport	transport	= new TNullTransport();
		TProtocol	protocol	= new TNullProtocol(transport);
		
		try {
			transport.open();
		} catch (TTransportException ex) {
			ex.printStackTrace();
			return null;
		}
		
		return _serviceCliFactory.getClient(protocol);
	}
	
	@Override
	public boolean validateObject(Object obj) 
	{
		if (obj == null) 
		{
			return false;
		}
		
		if (_pingMethod == null) 
		{
			return false;
		}
		
		_TServiceClient cli = null;
		try 
		{
			cli = (_TServiceClient)obj;
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
			return false;
		}
		
		try 
		{
			// Ping is the liveness test. A failure raised by ping itself returns false; reflection
			// errors still return true.
			_pingMethod.invoke(cli);
			return true;
		} 
		catch (IllegalAccessException ex) 
		{
			ex.printStackTrace();
			return true;
		} 
		catch (IllegalArgumentException ex) 
		{
			ex.printStackTrace();
			return true;
		} 
		catch (InvocationTargetException ex) 
		{
			ex.printStackTrace();
			return false;
		}
		catch (Exception ex) 
		{
			return false;
		}
	}
	
	@Override
	public void activateObject(Object o) throws Exception 
	{
	}
	
	@Override
	public void passivateObject(Object o) throws Exception 
	{
	}
}
