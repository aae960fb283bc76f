package com.quadeno.jcore.notifybus;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Base for a consumer thread that reads one topic from host:port and hands each message to the
 * worker.
 */
public abstract class ZConsumerBase implements Runnable {
	protected String consumer_name = "";
	protected ZConsumerWorkerIF _worker;

	protected String topic = "";

	protected String host = "";
	protected int port = 0;

	/**
	 * Minus one means no position yet; subclasses resolve it before fetching.
	 */
	protected long offset = -1;

	/**
	 * Atomic because the consumer thread writes it while other threads read it through getOpCount.
	 */
	protected final AtomicLong opCount = new AtomicLong(0);

	/**
	 * Create consumer with each default sleep time
	 * 
	 * @param host
	 * @param port
	 * @param topic
	 * @param worker
	 */
	public ZConsumerBase(String host, int port, String topic, ZConsumerWorkerIF worker) {
		_worker = worker;

		this.topic = topic;
		this.host = host;
		this.port = port;
	}

	/**
	 * Create consumer
	 * 
	 * @param host
	 * @param port
	 * @param topic
	 * @param worker
	 * @param sleepTime
	 */
	public ZConsumerBase(String host, int port, String topic, ZConsumerWorkerIF worker, int sleepTime) {
		// The sleep arguments of this and the following constructors are not stored here;
		// subclasses keep their own timing.
		_worker = worker;

		this.topic = topic;
		this.host = host;
		this.port = port;
	}

	/**
	 * Create consumer
	 * 
	 * @param host
	 * @param port
	 * @param topic
	 * @param worker
	 * @param sleepTimeIfData
	 * @param sleepTimeIfEmpty
	 */
	public ZConsumerBase(String host, int port, String topic, ZConsumerWorkerIF worker, int sleepTimeIfData,
			int sleepTimeIfEmpty) {
		_worker = worker;

		this.topic = topic;
		this.host = host;
		this.port = port;
	}

	/**
	 * Constructor of consumer
	 * 
	 * @param host
	 * @param port
	 * @param topic
	 * @param worker
	 * @param sleepTimeIfData
	 * @param sleepTimeIfEmpty
	 * @param maxSize
	 */
	public ZConsumerBase(String host, int port, String topic, ZConsumerWorkerIF worker, int sleepTimeIfData,
			int sleepTimeIfEmpty, int maxSize) {
		_worker = worker;

		this.topic = topic;
		this.host = host;
		this.port = port;
	}

	/**
	 * Get current operation/message count from startime
	 * 
	 * @return
	 */
	public long getOpCount() {
		return opCount.get();
	}

	/**
	 * Change default name from "" to assigned value
	 * 
	 * @param name
	 */
	public void setConsumerName(String name) {
		consumer_name = name;
	}

	public long getCurrentOffset() {
		return offset;
	}

	/**
	 * Gives a starting position; subclasses decide when it takes effect.
	 */
	public abstract void setOffset(long offset);

	/**
	 * Gives a start time from which to look up the starting position.
	 */
	public abstract void setLastTimeToGetLastOffset(long timestamp);
}
