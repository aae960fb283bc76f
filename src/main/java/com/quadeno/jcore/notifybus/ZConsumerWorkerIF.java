package com.quadeno.jcore.notifybus;

/**
 * Callback run on the consumer thread for every fetched message.
 */
public interface ZConsumerWorkerIF {
	/**
	 * Write the day worker flow you want to do in this function
	 * @param msg
	 * @param msgSize
	 * @param currentOffset
	 */
	public void process(byte[] msg, int msgSize, long currentOffset);
}
