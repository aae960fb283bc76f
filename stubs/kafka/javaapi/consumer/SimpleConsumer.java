package kafka.javaapi.consumer;

import kafka.api.FetchRequest;
import kafka.common.OffsetOutOfRangeException;
import kafka.javaapi.message.ByteBufferMessageSet;
import kafka.network.BrokerChannel;

/**
 * Stand-in for the Kafka 0.7 client's SimpleConsumer: fetches and offset look-ups on the
 * stand-in broker, connecting on first use.
 */
public class SimpleConsumer {
	private final BrokerChannel channel;

	/**
	 * This stub ignores bufferSize, unlike Kafka, which sizes the socket receive buffer with it.
	 */
	public SimpleConsumer(String host, int port, int soTimeout, int bufferSize) {
		channel = new BrokerChannel(host, port, soTimeout);
	}

	public ByteBufferMessageSet fetch(FetchRequest request) {
		return channel.exchange((in, out) -> {
			BrokerChannel.writeHeader(out, BrokerChannel.FETCH, request.topic, request.partition);
			out.writeLong(request.offset);
			out.writeInt(request.maxSize);
			out.flush();
			if (!in.readBoolean()) {
				throw new OffsetOutOfRangeException("offset " + request.offset + " of " + request.topic);
			}
			return new ByteBufferMessageSet(BrokerChannel.readMessages(in));
		});
	}

	/**
	 * The log-end offsets left by each append made before timeMillis, newest first.
	 */
	public long[] getOffsetsBefore(String topic, int partition, long timeMillis, int maxNumOffsets) {
		return channel.exchange((in, out) -> {
			BrokerChannel.writeHeader(out, BrokerChannel.OFFSETS, topic, partition);
			out.writeLong(timeMillis);
			out.writeInt(maxNumOffsets);
			out.flush();
			long[] offsets = new long[in.readInt()];
			for (int i = 0; i < offsets.length; i++) {
				offsets[i] = in.readLong();
			}
			return offsets;
		});
	}

	public void close() {
		channel.close();
	}
}
