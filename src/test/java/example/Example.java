package example;

import java.util.Arrays;

import com.quadeno.jcore.compression.FastLZImplement;
import com.quadeno.jcore.notifybus.ZConsumerManager;
import com.quadeno.jcore.notifybus.kafka.ZConsumerKafkaSimpleConsumer;
import com.quadeno.jcore.notifybus.kafka.ZProducerKafka;
import com.quadeno.jcore.profiler.ProfilerLog;
import com.quadeno.jcore.thriftutil.TSimpleClientPool;

import kafka.server.LocalBroker;
import pingservice.PingService;

/**
 * A caller of each job of the library, against the stand-in broker and ping service.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		// compression
		FastLZImplement codec = new FastLZImplement();
		byte[] packed = codec.compress("hello hello hello hello, compressed world".getBytes("UTF-8"));
		System.out.println("compressed to " + packed.length + " bytes, restored: " + new String(codec.decompress(packed), "UTF-8"));

		// profiler
		ProfilerLog profiler = ProfilerLog.getInstance("example");
		profiler.doStartLog("sleep");
		Thread.sleep(20);
		profiler.doEndLog("sleep");
		System.out.print(profiler.dumpLogConsole());

		// notify bus
		LocalBroker broker = new LocalBroker(0);
		ZConsumerManager manager = ZConsumerManager.getInstance("example");
		manager.init(new ZConsumerKafkaSimpleConsumer(broker.getHost(), broker.getPort(), "news",
				(msg, size, offset) -> System.out.println("consumed '" + new String(msg) + "' at offset " + offset), 10));
		manager.process();
		// Messages sent before this loop ends could land before the consumer's start, and then
		// they would never be seen.
		while (manager.getCurrentOffset() == -1) {
			Thread.sleep(10); // the consumer starts at the log's end, once it has looked it up
		}
		ZProducerKafka producer = ZProducerKafka.getInstance(broker.getHost(), broker.getPort());
		producer.sendMessage("news", "one".getBytes());
		producer.sendMessage("news", "two".getBytes());
		producer.sendMultiMessages("news", Arrays.asList("three".getBytes(), "four".getBytes()));
		// Waits at most 300 rounds of 10 ms, about three seconds, for all four messages; the
		// printed count can be lower if that time runs out.
		for (int i = 0; i < 300 && manager.getMsgCount() < 4; i++) {
			Thread.sleep(10);
		}
		System.out.println("messages: " + manager.getMsgCount() + ", offset: " + manager.getCurrentOffset());

		// thrift pool
		PingService.Server server = new PingService.Server();
		TSimpleClientPool<PingService.Client> pool = new TSimpleClientPool<PingService.Client>(
				new PingService.ClientFactory(), server.getHost(), server.getPort(), 1000, 4, 2);
		PingService.Client client = pool.borrowClient();
		client.ping();
		pool.returnClient(client);
		System.out.println("pings answered: " + server.getPings() + ", idle: " + pool.getNumIdle()
				+ ", borrowed: " + pool.getBorrowCount() + ", returned: " + pool.getReturnCount());
		// Exits explicitly because the consumer manager, the pool and the ping server are left
		// open, and any threads they keep running could hold the JVM.
		System.exit(0);
	}
}
