/*
 * Holds a topic name and a payload in public mutable fields.
 */
package com.quadeno.jcore.notifybus.kafka;

public class ZMessage { 
	public String topic = "";
	public byte[] msg;
	
	public ZMessage(){
		
	}
}
