package kafka.message;

import java.nio.ByteBuffer;

/**
 * Stand-in for the Kafka 0.7 client's Message: one payload.
 */
public class Message {
	private final byte[] bytes;

	public Message(byte[] payload) {
		bytes = payload.clone();
	}

	public ByteBuffer payload() {
		return ByteBuffer.wrap(bytes).asReadOnlyBuffer();
	}
}
