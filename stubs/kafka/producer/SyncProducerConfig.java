package kafka.producer;

import java.util.Properties;

/**
 * Stand-in for the Kafka 0.7 client's SyncProducerConfig: the broker's address and the connect
 * timeout.
 */
public class SyncProducerConfig {
	public final String host;
	public final int port;
	public final int connectTimeoutMs;

	public SyncProducerConfig(Properties props) {
		host = props.getProperty("host");
		port = Integer.parseInt(props.getProperty("port"));
		connectTimeoutMs = Integer.parseInt(props.getProperty("connect.timeout.ms", "5000"));
	}
}
