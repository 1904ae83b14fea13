/*
 * Carries one parse outcome: PARSED with the packet, NOT_PARSED with the bytes still needed in
 * mToRead, or PROTOCOL_ERROR with neither.
 */
package com.obnetra.android.network;

import com.obnetra.android.nwprotocols.Packet;

/**
 * Result of parsing a packet.
 */
public class ParserResult {
	public static short PARSED = 1;
	public static short NOT_PARSED = 2;
	public static short PROTOCOL_ERROR = 3;
	
	public short mResult;
	public Packet mPacket;
	public int mToRead;
	
	public ParserResult(Packet packet) {
		this.mResult = PARSED;
		this.mPacket = packet;
	}
	
	public ParserResult(int toRead) {
		this.mResult = NOT_PARSED;
		this.mToRead = toRead;
	}
	
	public ParserResult() {
		this.mResult = PROTOCOL_ERROR;
	}
}
