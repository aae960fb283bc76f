package kafka.api;

/**
 * Stand-in for the Kafka 0.7 client's FetchRequest: the messages of a topic's partition from
 * offset on, at most maxSize bytes of them.
 */
public class FetchRequest {
	public final String topic;
	public final int partition;
	public final long offset;
	public final int maxSize;

	public FetchRequest(String topic, int partition, long offset, int maxSize) {
		this.topic = topic;
		this.partition = partition;
		this.offset = offset;
		this.maxSize = maxSize;
	}
}
