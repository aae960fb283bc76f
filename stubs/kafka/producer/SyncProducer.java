package kafka.producer;

import kafka.message.ByteBufferMessageSet;
import kafka.network.BrokerChannel;

/**
 * Stand-in for the Kafka 0.7 client's SyncProducer: appends messages to partition 0 of a topic on
 * the stand-in broker, connecting on first use and waiting for the broker's answer.
 */
public class SyncProducer {
	private final BrokerChannel channel;

	public SyncProducer(SyncProducerConfig config) {
		channel = new BrokerChannel(config.host, config.port, config.connectTimeoutMs);
	}

	public void send(String topic, ByteBufferMessageSet messages) {
		channel.exchange((in, out) -> {
			BrokerChannel.writeHeader(out, BrokerChannel.PRODUCE, topic, 0);
			BrokerChannel.writeMessages(out, messages.messages());
			out.flush();
			return in.readBoolean();
		});
	}

	public void close() {
		channel.close();
	}
}
