package com.quadeno.jcore.notifybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

import com.quadeno.jcore.notifybus.kafka.ZConsumerKafkaSimpleConsumer;
import com.quadeno.jcore.notifybus.kafka.ZProducerKafka;

import kafka.message.Message;
import kafka.message.MessageSet;
import kafka.server.LocalBroker;

public class NotifyBusTest {
	private final List<LocalBroker> brokers = new ArrayList<LocalBroker>();

	@After
	public void stopBrokers() throws Exception {
		for (LocalBroker broker : brokers) {
			broker.stop();
		}
	}

	private LocalBroker broker(int port) throws Exception {
		LocalBroker broker = new LocalBroker(port);
		brokers.add(broker);
		return broker;
	}

	/** A worker that keeps "payload@offset" of each message, and fails on "bad". */
	private static class Received implements ZConsumerWorkerIF {
		/**
		 * The list is synchronized because the consumer side appends to it while the test thread
		 * polls its size and reads it.
		 */
		final List<String> seen = Collections.synchronizedList(new ArrayList<String>());

		public void process(byte[] msg, int msgSize, long currentOffset) {
			if (new String(msg).equals("bad")) {
				throw new IllegalStateException("bad message");
			}
			seen.add(new String(msg) + "@" + currentOffset);
		}
	}

	private static ZConsumerManager start(String name, ZConsumerKafkaSimpleConsumer consumer) throws Exception {
		ZConsumerManager manager = ZConsumerManager.getInstance(name);
		// init must come before process and be called only once; managerNeedsExactlyOneConsumer
		// checks both rules.
		manager.init(consumer);
		manager.process();
		return manager;
	}

	private static ZConsumerKafkaSimpleConsumer consumer(LocalBroker broker, String topic, Received worker) {
		return new ZConsumerKafkaSimpleConsumer(broker.getHost(), broker.getPort(), topic, worker, 10);
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// Makes at most 500 checks 10 ms apart, about five seconds, and then one last check
		// decides the assertion.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	private static int size(String payload) {
		// An entry is a four-byte size header plus the payload, so for example size("one") is 4 +
		// 3 = 7.
		return MessageSet.entrySize(new Message(payload.getBytes()));
	}

	@Test
	public void publishedMessagesReachTheWorkerInOrder() throws Exception {
		LocalBroker broker = broker(0);
		Received worker = new Received();
		ZConsumerManager manager = start("job", consumer(broker, "job", worker));
		// Waiting for offset 0 makes sure the consumer has settled its start before anything is
		// sent. The default start is the log end at that moment, as consumersStartWhereTheyAreTold
		// shows.
		await(() -> currentOffset(manager) == 0);

		ZProducerKafka producer = ZProducerKafka.getInstance(broker.getHost(), broker.getPort());
		producer.sendMessage("job", "one".getBytes());
		producer.sendMessage("job", "two".getBytes());
		producer.sendMultiMessages("job", Arrays.asList("three".getBytes(), "four".getBytes()));
		await(() -> worker.seen.size() == 4);

		// With sizes 7, 7, 9 and 8, the offsets are one@0, two@7, three@14 and four@23, and the
		// log ends at 31.
		int two = size("one"), three = two + size("two"), four = three + size("three");
		assertEquals(Arrays.asList("one@0", "two@" + two, "three@" + three, "four@" + four), worker.seen);
		assertEquals(4, manager.getMsgCount());
		assertEquals(four + size("four"), manager.getCurrentOffset());

		// A message the worker fails on is passed over, and the next one gets its own offset.
		int bad = four + size("four"), five = bad + size("bad");
		producer.sendMultiMessages("job", Arrays.asList("bad".getBytes(), "five".getBytes()));
		await(() -> currentOffset(manager) == five + size("five"));
		assertEquals("five@" + five, worker.seen.get(4));
		assertEquals(5, worker.seen.size());
	}

	@Test
	public void consumersStartWhereTheyAreTold() throws Exception {
		LocalBroker broker = broker(0);
		ZProducerKafka producer = ZProducerKafka.getInstance(broker.getHost(), broker.getPort());
		producer.sendMessage("start", "a".getBytes());
		long second = System.currentTimeMillis() / 1000 + 1;
		// Sleeps to the next whole second, so a is appended before that second and b at or after
		// it. The broker only returns the ends of appends made strictly earlier than the given
		// time.
		Thread.sleep(second * 1000 - System.currentTimeMillis());
		producer.sendMessage("start", "b".getBytes());
		// a and b take 5 bytes each, so b starts at 5 and the log ends at 10.
		long end = size("a") + size("b");

		Received latest = new Received(), replay = new Received(), fromTime = new Received(), outOfRange = new Received();
		ZConsumerKafkaSimpleConsumer fromStart = consumer(broker, "start", replay);
		fromStart.setOffset(0);
		ZConsumerKafkaSimpleConsumer fromSecond = consumer(broker, "start", fromTime);
		fromSecond.setLastTimeToGetLastOffset(second);
		ZConsumerKafkaSimpleConsumer badOffset = consumer(broker, "start", outOfRange);
		// Offset 1 falls inside a's entry, which the broker rejects as out of range; this consumer
		// is expected to end up at the log end, like the default one.
		badOffset.setOffset(1);
		ZConsumerManager[] managers = { start("latest", consumer(broker, "start", latest)), start("replay", fromStart),
				start("fromTime", fromSecond), start("outOfRange", badOffset) };
		for (ZConsumerManager manager : managers) {
			await(() -> currentOffset(manager) == end);
		}

		// c is sent only after all four consumers reach 10, so each one's list shows exactly where
		// it started.
		producer.sendMessage("start", "c".getBytes());
		await(() -> latest.seen.size() == 1 && replay.seen.size() == 3 && fromTime.seen.size() == 2 && outOfRange.seen.size() == 1);
		assertEquals(Arrays.asList("c@" + end), latest.seen);
		assertEquals(Arrays.asList("a@0", "b@" + size("a"), "c@" + end), replay.seen);
		assertEquals(Arrays.asList("b@" + size("a"), "c@" + end), fromTime.seen);
		assertEquals(Arrays.asList("c@" + end), outOfRange.seen);
	}

	@Test
	public void sendingRecoversOnceTheBrokerListens() throws Exception {
		int port;
		// Opening and closing a socket on port 0 picks a free port, so nothing listens there until
		// the broker is made on it.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		String host = InetAddress.getLoopbackAddress().getHostAddress();
		ZProducerKafka producer = ZProducerKafka.getInstance(host, port);
		try {
			producer.sendMessage("late", "lost".getBytes());
			fail("sent with no broker");
		} catch (Exception expected) {
		}

		// A consumer started before the broker keeps trying to look up its start.
		Received worker = new Received();
		ZConsumerManager manager = start("late", new ZConsumerKafkaSimpleConsumer(host, port, "late", worker, 10));
		// The pause lets the consumer try its start look-up before the broker appears.
		Thread.sleep(300);
		broker(port);
		await(() -> currentOffset(manager) == 0);
		// A null payload and an empty list are expected to send nothing: the offset later equals
		// size("arrived") = 11, and arrived is seen at 0.
		producer.sendMessage("late", null);
		producer.sendMultiMessages("late", new ArrayList<byte[]>());
		producer.sendMessage("late", "arrived".getBytes());
		await(() -> currentOffset(manager) == size("arrived"));
		assertEquals(Arrays.asList("arrived@0"), worker.seen);
	}

	@Test
	public void managerNeedsExactlyOneConsumer() throws Exception {
		ZConsumerManager manager = ZConsumerManager.getInstance("once");
		assertThrows(manager::process);
		assertThrows(manager::getMsgCount);
		ZConsumerKafkaSimpleConsumer consumer = new ZConsumerKafkaSimpleConsumer("localhost", 1, "once", null);
		manager.init(consumer);
		assertThrows(() -> manager.init(consumer));
	}

	private interface Call {
		void run() throws Exception;
	}

	private static void assertThrows(Call call) {
		try {
			call.run();
			fail("no exception");
		} catch (Exception expected) {
		}
	}

	private static long currentOffset(ZConsumerManager manager) {
		try {
			return manager.getCurrentOffset();
		} catch (Exception ex) {
			// Rethrows unchecked so the call can sit inside a BooleanSupplier lambda, which cannot
			// throw checked exceptions.
			throw new IllegalStateException(ex);
		}
	}
}
