/*
 * Tests the Thrift client pool and its factory against an in-process ping service. The tests cover
 * borrowing and returning clients, the pool's counters, switching to another server, failing to
 * connect, and validation by ping. A fresh server is started before each test and stopped after
 * it, along with a second server when one was made.
 */
package com.quadeno.jcore.thriftutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import pingservice.PingService;

public class TSimpleClientPoolTest {
	private PingService.Server server;
	private PingService.Server other;

	@Before
	public void startServer() throws Exception {
		server = new PingService.Server();
	}

	@After
	public void stopServers() {
		server.stop();
		if (other != null) {
			other.stop();
		}
	}

	private TSimpleClientPool<PingService.Client> pool() throws Exception {
		return new TSimpleClientPool<PingService.Client>(new PingService.ClientFactory(), server.getHost(), server.getPort(), 1000, 4, 2);
	}

	@Test
	public void borrowsPingsAndReturnsClients() throws Exception {
		TSimpleClientPool<PingService.Client> pool = pool();
		// The pool already holds two idle clients right after construction, before any borrow.
		assertEquals(2, pool.getNumIdle());
		PingService.Client client = pool.borrowClient();
		client.ping();
		pool.returnClient(client);
		assertEquals(1, server.getPings());
		assertEquals(1, pool.getBorrowCount());
		assertEquals(1, pool.getReturnCount());

		pool.invalidateObject(pool.borrowClient());
		assertEquals(1, pool.getInvalidCount());
		// The invalidated client is dropped rather than put back, which leaves one of the two idle
		// clients and none active.
		assertEquals(1, pool.getNumIdle());
		assertEquals(0, pool.getNumActive());
	}

	/**
	 * The timeout turns a borrow that blocks in a pool of one connection into a failure instead of
	 * a hang.
	 */
	@Test(timeout = 5000)
	public void aPoolOfOneConnectionLendsIt() throws Exception {
		TSimpleClientPool<PingService.Client> pool = new TSimpleClientPool<PingService.Client>(
				new PingService.ClientFactory(), server.getHost(), server.getPort(), 1000, 1, 1);
		pool.borrowClient().ping();
		assertEquals(1, server.getPings());
	}

	@Test
	public void movesToAnotherServer() throws Exception {
		TSimpleClientPool<PingService.Client> pool = pool();
		other = new PingService.Server();
		pool.updateConnectionConfig(other.getHost(), other.getPort(), 1000, 4, 2);
		pool.borrowClient().ping();
		pool.borrowClient().ping();
		// Both borrows reach the new server, so the idle clients made for the old one are not lent
		// after the update.
		assertEquals(0, server.getPings());
		assertEquals(2, other.getPings());
	}

	@Test
	public void failsToConnectWhereNothingListens() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		try {
			// The constructor itself fails, which shows that clients are connected when the pool
			// is built; the error names the host and port it tried.
			new TSimpleClientPool<PingService.Client>(new PingService.ClientFactory(), server.getHost(), port, 1000, 4, 1);
			fail("connected to nothing");
		} catch (Exception ex) {
			assertTrue(ex.getMessage(), ex.getMessage().contains("host=" + server.getHost() + ",port=" + port));
		}
	}

	@Test
	public void validatesLiveClientsByPing() throws Exception {
		TSimpleClientFactory<PingService.Client> factory = new TSimpleClientFactory<PingService.Client>(
				new PingService.ClientFactory(), server.getHost(), server.getPort(), 1000);
		PingService.Client client = (PingService.Client) factory.makeObject();
		assertTrue(factory.validateObject(client));
		assertEquals(1, server.getPings());
		assertFalse(factory.validateObject(null));
		client.getOutputProtocol().getTransport().close();
		assertFalse(factory.validateObject(client));
	}
}
