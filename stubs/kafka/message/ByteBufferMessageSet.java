package kafka.message;

import java.util.List;

import scala.collection.Seq;
import scala.jdk.javaapi.CollectionConverters;

/**
 * Stand-in for the Kafka 0.7 client's producer-side message set: the messages of one send.
 */
public class ByteBufferMessageSet {
	private final List<Message> messages;

	public ByteBufferMessageSet(Seq<Message> messages) {
		this.messages = CollectionConverters.asJava(messages);
	}

	public List<Message> messages() {
		return messages;
	}
}
