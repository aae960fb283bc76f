package com.quadeno.jcore.notifybus;

import java.util.Map;

import org.cliffc.high_scale_lib.NonBlockingHashMap;

/**
 * Keeps one named manager per name, each owning at most one consumer.
 */
public class ZConsumerManager {
	private static Map<String, ZConsumerManager> instances = new NonBlockingHashMap<String, ZConsumerManager>();

	private ZConsumerBase _consumer = null;
	private String name = "";

	public ZConsumerManager(String name) {
		this.name = name;
	}

	/**
	 * Double-checked lookup: the lock is taken only on a miss, and the second read stops two
	 * threads from both creating the same name.
	 */
	public static ZConsumerManager getInstance(String name) {
		ZConsumerManager instance = instances.get(name);
		if (instance == null) {
			synchronized (ZConsumerManager.class) {
				instance = instances.get(name);
				if (instance == null) {
					instance = new ZConsumerManager(name);
					instances.put(name, instance);
				}
			}
		}
		return instance;

	}

	/**
	 * Initialize a consumer only once
	 * 
	 * @param consumer
	 * @throws Exception
	 */
	public void init(ZConsumerBase consumer) throws Exception {
		// Not synchronized, so two threads calling init at once can both pass this check.
		if (_consumer == null) {
			_consumer = consumer;
			// The consumer takes the manager's name, so logs identify it by that key.
			_consumer.setConsumerName(name);
		} else {
			throw new Exception("consumer initialized");
		}
	}

	/**
	 * Process consume and worker
	 * 
	 * @throws Exception
	 *             should throw exception when consumer not assign
	 */
	public void process() throws Exception {
		if (_consumer == null) {
			throw new Exception("consumer not initialized");
		}

		// do process
		new Thread(_consumer).start();
	}

	/**
	 * Get count of message consumed from process start
	 * 
	 * @return
	 * @throws Exception
	 *             should throw exception when consumer not assign
	 */
	public long getMsgCount() throws Exception {
		if (_consumer == null) {
			throw new Exception("consumer not initialized");
		}

		return _consumer.getOpCount();
	}

	public long getCurrentOffset() throws Exception {
		if (_consumer == null) {
			throw new Exception("consumer not initialized");
		}
		return _consumer.getCurrentOffset();
	}
}
