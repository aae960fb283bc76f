package kafka.javaapi.message;

import java.util.List;

import kafka.message.Message;

import scala.collection.Iterator;
import scala.jdk.javaapi.CollectionConverters;

/**
 * Stand-in for the Kafka 0.7 client's fetched message set: the whole messages of one fetch.
 */
public class ByteBufferMessageSet {
	private final List<Message> messages;

	public ByteBufferMessageSet(List<Message> messages) {
		this.messages = messages;
	}

	public boolean isEmpty() {
		return messages.isEmpty();
	}

	public Iterator<Message> iterator() {
		return CollectionConverters.asScala(messages.iterator());
	}
}
