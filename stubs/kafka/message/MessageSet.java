package kafka.message;

/**
 * Stand-in for the Kafka 0.7 client's MessageSet. The stand-in broker keeps each message in its
 * log as a four-byte size header followed by the payload, and a message's offset is the byte
 * position where that entry starts.
 */
public abstract class MessageSet {
	public static final int LOG_OVERHEAD = 4;

	public static int entrySize(Message message) {
		// This stub counts only the payload; Kafka also counts the message header.
		return LOG_OVERHEAD + message.payload().remaining();
	}
}
