/*
 * Gives a Thrift client a protocol to talk through when no peer exists. Every write method has an
 * empty body, so whatever a client serializes is dropped. Every read method returns a freshly
 * built default or zero value, so a client reading a reply finds a message with no fields. Nothing
 * is kept between calls, so the methods can be called in any order.
 */
package com.quadeno.jcore.thriftutil;

import java.nio.ByteBuffer;

import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TMap;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TSet;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.transport.TTransport;

/**
 * Protocol that writes nothing and reads empty values (a TField of type STOP, false, 0, an empty
 * string or buffer), used with TNullTransport by TSimpleClientFactory.makeTestObject.
 */
public class TNullProtocol extends TProtocol 
{
	/**
	 * The transport is only handed to the base class; no method here reads from it or writes to
	 * it.
	 */
	public TNullProtocol(TTransport trans) 
	{
		super(trans);
	}
	
	@Override public void writeMessageBegin(TMessage message) {}
	@Override public void writeMessageEnd() {}
	@Override public void writeStructBegin(TStruct struct) {}
	@Override public void writeStructEnd() {}
	@Override public void writeFieldBegin(TField field) {}
	@Override public void writeFieldEnd() {}
	@Override public void writeFieldStop() {}
	@Override public void writeMapBegin(TMap map) {}
	@Override public void writeMapEnd() {}
	@Override public void writeListBegin(TList list) {}
	@Override public void writeListEnd() {}
	@Override public void writeSetBegin(TSet set) {}
	@Override public void writeSetEnd() {}
	@Override public void writeBool(boolean b) {}
	@Override public void writeByte(byte b) {}
	@Override public void writeI16(short i16) {}
	@Override public void writeI32(int i32) {}
	@Override public void writeI64(long i64) {}
	@Override public void writeDouble(double dub) {}
	@Override public void writeString(String str) {}
	@Override public void writeBinary(ByteBuffer buf) {}
	
	/**
	 * Each call builds a new default object rather than sharing one, so a caller that changes the
	 * returned message, struct or field cannot affect later reads.
	 */
	@Override public TMessage readMessageBegin() {	return new TMessage();	}
	@Override public void readMessageEnd() {}
	@Override public TStruct readStructBegin() {	return new TStruct();	}
	@Override public void readStructEnd() {}
	@Override public TField readFieldBegin() {	return new TField();	}
	@Override public void readFieldEnd() {}
	/**
	 * A default map, list or set has size 0, so a reader that loops over the size reads no
	 * elements before calling the matching End method.
	 */
	@Override public TMap readMapBegin() {	return new TMap();	}
	@Override public void readMapEnd() {}
	@Override public TList readListBegin() {	return new TList();	}
	@Override public void readListEnd() {}
	@Override public TSet readSetBegin() {	return new TSet();	}
	@Override public void readSetEnd() {}
	@Override public boolean readBool() {	return false;	}
	@Override public byte readByte() {	return 0;	}
	@Override public short readI16() {	return 0;	}
	@Override public int readI32() {	return 0;	}
	@Override public long readI64() {	return 0;	}
	@Override public double readDouble() {	return 0;	}
	@Override public String readString() {	return "";	}
	/**
	 * A zero-capacity buffer has nothing remaining, which matches the empty string that readString
	 * returns.
	 */
	@Override public ByteBuffer readBinary() {	return ByteBuffer.allocate(0);	}
}
