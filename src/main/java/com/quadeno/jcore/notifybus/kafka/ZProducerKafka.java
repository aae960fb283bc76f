/*
 * Sends byte payloads to a Kafka broker through a SyncProducer, with one ZProducerKafka per host
 * and port pair cached by getInstance. The producer is built lazily on the first send from
 * properties fixed in the constructor. Both send methods are synchronized on the instance. On
 * failure they close and drop the producer and rethrow, so the next call reconnects.
 */
package com.quadeno.jcore.notifybus.kafka;

import com.quadeno.jcore.notifybus.ZProducerIF;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import kafka.message.ByteBufferMessageSet;
import kafka.message.Message;
import kafka.producer.SyncProducer;
import kafka.producer.SyncProducerConfig;

import org.apache.log4j.Logger;
import org.cliffc.high_scale_lib.NonBlockingHashMap;

import scala.Predef;
import scala.collection.Seq;

public class ZProducerKafka implements ZProducerIF {
	static int DEFAULT_BUFFERSIZE = 64 * 1024;
	static int DEFAULT_TIMEOUT_MS = 10000;
	static int DEFAULT_RECONNECT_INTERVAL = 10;

	private final static Lock _lock = new ReentrantLock();

	private static Logger logger_ = Logger.getLogger(ZProducerKafka.class);

	private static Map<String, ZProducerKafka> instances = new NonBlockingHashMap<String, ZProducerKafka>();

	private String _host = "";
	private int _port = 0;
	private SyncProducer _producer = null;

	private Properties _props = null;

	public ZProducerKafka(String host, int port) {
		_host = host;
		_port = port;

		// Numbers are stored as strings, so the port and sizes go through String.valueOf.
		_props = new Properties();
		_props.put("host", _host);
		_props.put("port", String.valueOf(_port));
		_props.put("buffer.size", String.valueOf(DEFAULT_BUFFERSIZE));
		_props.put("connect.timeout.ms", String.valueOf(DEFAULT_TIMEOUT_MS));
		_props.put("reconnect.interval", String.valueOf(DEFAULT_RECONNECT_INTERVAL));
	}

	public static ZProducerKafka getInstance(String host, int port) {
		// Host "a" and port 9092 give key "a:9092", so each address shares one instance.
		String key = host + ":" + port;
		// The second check under the class lock stops two threads from both creating an instance
		// for a new key.
		if (!instances.containsKey(key)) {
			synchronized (ZProducerKafka.class) {
				if (!instances.containsKey(key)) {
					instances.put(key, new ZProducerKafka(host, port));
				}
			}
		}
		return instances.get(key);

	}

	/**
	 * init kafka client
	 */
	private void lazyInitClient() {
		// One time initialization in worker thread if any
		if (_producer == null) {
			// _lock is static, so producer creation is serialized across all instances.
			_lock.lock();
			try {
				if (_producer == null) {
					_producer = new SyncProducer(new SyncProducerConfig(_props));
				}
			} finally {
				_lock.unlock();
			}
		}
	}

	public synchronized void sendMessage(String topic, byte[] data) throws Exception {
		try {
			// A null payload returns without sending or connecting.
			if (data == null) {
				return;
			}

			this.lazyInitClient();
			Seq<Message> msgs = Predef.wrapRefArray(new Message[] { new Message(data) });
			// Send the message to the broker
			ByteBufferMessageSet messages = new ByteBufferMessageSet(msgs);
			_producer.send(topic, messages);
		} catch (Exception ex) {
			// loi thi se tu khoi tao lai vong sau;
			_producer.close();
			// With the field cleared, lazyInitClient builds a fresh producer on the next send.
			_producer = null;
			throw ex;
		}
	}

	/**
	 * Send a multi message the same type
	 * 
	 * @param topic
	 * @param datas
	 * @throws Exception
	 */
	public synchronized void sendMultiMessages(String topic, List<byte[]> datas) throws Exception {
		try {
			// Null and empty lists both return before the client is created.
			if (datas == null) {
				return;
			}
			if (datas.isEmpty()) {
				return;
			}

			// Each payload becomes one Message in list order, and the whole batch goes out in a
			// single send.
			Message m[] = new Message[datas.size()];
			Iterator<byte[]> ii = datas.iterator();
			int i = 0;
			while (ii.hasNext()) {
				m[i++] = new Message(ii.next());
			}

			this.lazyInitClient();
			Seq<Message> msgs = Predef.wrapRefArray(m);
			
			// Sending messages to the broker
			ByteBufferMessageSet messages = new ByteBufferMessageSet(msgs);
			_producer.send(topic, messages);
		} catch (Exception ex) {
			// loi thi se tu khoi tao lai vong sau;
			if (_producer != null) {
				_producer.close();
			}
			_producer = null;
			throw ex;
		}
	}
}
