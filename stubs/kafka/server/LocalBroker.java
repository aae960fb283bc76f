package kafka.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kafka.message.Message;
import kafka.message.MessageSet;
import kafka.network.BrokerChannel;

/**
 * Stand-in for the Kafka 0.7 broker, for the tests and the example: it listens on a loopback port
 * in this JVM, serves each connection in a thread of its own, and keeps each topic's partition in
 * memory as one log of messages with the time of each append. A topic comes into being with its
 * first message; offsets are byte positions in the log, each message taking
 * MessageSet.entrySize bytes.
 */
public class LocalBroker {
	private final ServerSocket server;
	private final Map<String, TopicLog> logs = new ConcurrentHashMap<String, TopicLog>();
	private final Set<Socket> connections = ConcurrentHashMap.newKeySet();

	/** Listens at once on the given loopback port, or on a free one for 0. */
	public LocalBroker(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		startThread(this::accept);
	}

	public String getHost() {
		return server.getInetAddress().getHostAddress();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void stop() throws IOException {
		server.close();
		for (Socket socket : connections) {
			socket.close();
		}
	}

	private static void startThread(Runnable body) {
		Thread thread = new Thread(body, "local-broker");
		thread.setDaemon(true);
		thread.start();
	}

	private void accept() {
		try {
			while (true) {
				Socket socket = server.accept();
				connections.add(socket);
				startThread(() -> serve(socket));
			}
		} catch (IOException ex) {
			// stopped
		}
	}

	private void serve(Socket socket) {
		try (socket) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			while (true) {
				byte type = in.readByte();
				String key = in.readUTF() + "-" + in.readInt();
				if (type == BrokerChannel.PRODUCE) {
					logs.computeIfAbsent(key, k -> new TopicLog()).append(BrokerChannel.readMessages(in));
					out.writeBoolean(true);
				} else {
					TopicLog log = logs.getOrDefault(key, new TopicLog());
					long at = in.readLong();
					int max = in.readInt();
					if (type == BrokerChannel.FETCH) {
						List<Message> found = log.read(at, max);
						out.writeBoolean(found != null);
						if (found != null) {
							BrokerChannel.writeMessages(out, found);
						}
					} else {
						List<Long> offsets = log.offsetsBefore(at, max);
						out.writeInt(offsets.size());
						for (long offset : offsets) {
							out.writeLong(offset);
						}
					}
				}
				out.flush();
			}
		} catch (IOException ex) {
			// the client went away
		} finally {
			connections.remove(socket);
		}
	}

	private static class TopicLog {
		private final List<Message> messages = new ArrayList<Message>();
		private final List<Long> starts = new ArrayList<Long>();
		/** For each append: its time in milliseconds and the log end it left. */
		private final List<long[]> appends = new ArrayList<long[]>();
		private long end = 0;

		synchronized void append(List<Message> added) {
			for (Message message : added) {
				starts.add(end);
				messages.add(message);
				end += MessageSet.entrySize(message);
			}
			appends.add(new long[] { System.currentTimeMillis(), end });
		}

		/**
		 * The whole messages that start at offset and fit in maxSize bytes, none at the log's end,
		 * or null when offset is not where a message starts.
		 */
		synchronized List<Message> read(long offset, int maxSize) {
			// Only whole messages are returned here; a Kafka fetch may end with part of a message
			// cut at maxSize.
			int first = offset == end ? messages.size() : Collections.binarySearch(starts, offset);
			if (first < 0) {
				return null;
			}
			List<Message> found = new ArrayList<Message>();
			int size = 0;
			for (int i = first; i < messages.size(); i++) {
				size += MessageSet.entrySize(messages.get(i));
				if (size > maxSize) {
					break;
				}
				found.add(messages.get(i));
			}
			return found;
		}

		/** The log ends left by the appends made before timeMillis, newest first. */
		synchronized List<Long> offsetsBefore(long timeMillis, int maxNumOffsets) {
			List<Long> offsets = new ArrayList<Long>();
			for (int i = appends.size() - 1; i >= 0 && offsets.size() < maxNumOffsets; i--) {
				if (appends.get(i)[0] < timeMillis) {
					offsets.add(appends.get(i)[1]);
				}
			}
			return offsets;
		}
	}
}
