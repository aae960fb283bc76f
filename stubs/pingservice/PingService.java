package pingservice;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.thrift.TException;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransportException;

/**
 * Stand-in for a caller's own Thrift service, for the tests and the example: a client with a
 * ping() call, its factory, and a server on a loopback port that answers ping over framed
 * transport with the binary protocol and counts the pings it answered.
 */
public class PingService {
	public static class Client extends TServiceClient {
		public Client(TProtocol iprot, TProtocol oprot) {
			super(iprot, oprot);
		}

		public void ping() throws TException {
			oprot_.writeMessageBegin(new TMessage("ping", TMessageType.CALL, ++seqid_));
			writeEmptyStruct(oprot_);
			oprot_.writeMessageEnd();
			oprot_.getTransport().flush();
			// Reads the reply header without checking its message type or sequence id, so an
			// exception reply passes silently, unlike TServiceClient's receiveBase, which throws
			// on either.
			iprot_.readMessageBegin();
			TProtocolUtil.skip(iprot_, TType.STRUCT);
			iprot_.readMessageEnd();
		}
	}

	public static class ClientFactory implements TServiceClientFactory<Client> {
		public Client getClient(TProtocol prot) {
			return new Client(prot, prot);
		}

		public Client getClient(TProtocol iprot, TProtocol oprot) {
			return new Client(iprot, oprot);
		}
	}

	public static class Server {
		private final AtomicInteger pings = new AtomicInteger();
		private final TServerSocket socket;
		private final TServer server;

		/** Listens at once on a free loopback port and serves in a thread of its own. */
		public Server() throws TTransportException {
			socket = new TServerSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
			server = new TThreadPoolServer(new TThreadPoolServer.Args(socket)
					.transportFactory(new TFramedTransport.Factory())
					.protocolFactory(new TBinaryProtocol.Factory())
					.processor((in, out) -> {
						// Any method name is answered as a ping and counted here, where a Thrift
						// processor answers an unknown method name with an exception reply.
						TMessage call = in.readMessageBegin();
						TProtocolUtil.skip(in, TType.STRUCT);
						in.readMessageEnd();
						pings.incrementAndGet();
						out.writeMessageBegin(new TMessage(call.name, TMessageType.REPLY, call.seqid));
						writeEmptyStruct(out);
						out.writeMessageEnd();
						out.getTransport().flush();
					}));
			Thread thread = new Thread(server::serve, "ping-server");
			thread.setDaemon(true);
			thread.start();
		}

		public String getHost() {
			return socket.getServerSocket().getInetAddress().getHostAddress();
		}

		public int getPort() {
			return socket.getServerSocket().getLocalPort();
		}

		public int getPings() {
			return pings.get();
		}

		public void stop() {
			server.stop();
		}
	}

	private static void writeEmptyStruct(TProtocol prot) throws TException {
		prot.writeStructBegin(new TStruct());
		prot.writeFieldStop();
		prot.writeStructEnd();
	}
}
