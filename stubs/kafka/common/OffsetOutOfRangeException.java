package kafka.common;

/**
 * Stand-in for the Kafka 0.7 client's error for a fetch offset that is below 0, past the log's
 * end, or not where a message starts.
 */
public class OffsetOutOfRangeException extends RuntimeException {
	public OffsetOutOfRangeException(String message) {
		super(message);
	}
}
