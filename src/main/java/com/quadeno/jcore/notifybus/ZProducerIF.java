/*
 * Declares how callers send one byte payload or a batch of payloads to a topic.
 */
package com.quadeno.jcore.notifybus;

import java.util.List;

public interface ZProducerIF {
	public void sendMessage(String topic, byte[] data) throws Exception;
	public void sendMultiMessages(String topic, List<byte[]> msg) throws Exception;
}
