package kafka.network;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import kafka.message.Message;

/**
 * Part of the stand-in for the Kafka 0.7 client and broker: one client connection to the
 * stand-in broker, opened on first use, and the small protocol both sides speak. A request is a
 * type byte, the topic and the partition, then the fields of that request.
 */
public class BrokerChannel {
	public static final byte PRODUCE = 0;
	public static final byte FETCH = 1;
	public static final byte OFFSETS = 2;

	/** Writes one request and reads its answer. */
	public interface Exchange<T> {
		T run(DataInputStream in, DataOutputStream out) throws IOException;
	}

	private final String host;
	private final int port;
	private final int timeoutMs;
	private Socket socket;
	private DataInputStream in;
	private DataOutputStream out;

	public BrokerChannel(String host, int port, int timeoutMs) {
		this.host = host;
		this.port = port;
		this.timeoutMs = timeoutMs;
	}

	/** Runs one exchange; an I/O error closes the connection, and the next exchange opens anew. */
	public synchronized <T> T exchange(Exchange<T> body) {
		try {
			if (socket == null) {
				socket = new Socket();
				socket.connect(new InetSocketAddress(host, port), timeoutMs);
				socket.setSoTimeout(timeoutMs);
				in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			}
			return body.run(in, out);
		} catch (IOException ex) {
			close();
			throw new UncheckedIOException(ex);
		}
	}

	public synchronized void close() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException ex) {
				// already gone
			}
			socket = null;
		}
	}

	public static void writeHeader(DataOutputStream out, byte type, String topic, int partition) throws IOException {
		out.writeByte(type);
		out.writeUTF(topic);
		out.writeInt(partition);
	}

	public static void writeMessages(DataOutputStream out, List<Message> messages) throws IOException {
		out.writeInt(messages.size());
		for (Message message : messages) {
			ByteBuffer payload = message.payload();
			byte[] bytes = new byte[payload.remaining()];
			payload.get(bytes);
			out.writeInt(bytes.length);
			out.write(bytes);
		}
	}

	public static List<Message> readMessages(DataInputStream in) throws IOException {
		int count = in.readInt();
		List<Message> messages = new ArrayList<Message>(count);
		for (int i = 0; i < count; i++) {
			byte[] bytes = new byte[in.readInt()];
			in.readFully(bytes);
			messages.add(new Message(bytes));
		}
		return messages;
	}
}
