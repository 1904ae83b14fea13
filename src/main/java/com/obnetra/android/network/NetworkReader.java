/*
 * Reads the input in chunks of up to 4096 bytes into one ByteQueue and, after each chunk, hands
 * every packet ReturnMessageParser takes from it to the processor, in arrival order.
 */
package com.obnetra.android.network;

import com.obnetra.android.nwprotocols.Packet;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a stream into packets with ReturnMessageParser and hands each to the processor.
 */
public class NetworkReader {
	public static interface iNetworkReaderPacketProcessor {
		void onNetworkReaderPacketReady(Packet p);
	}

	private final InputStream mInput;
	private final iNetworkReaderPacketProcessor mProcessor;
	/**
	 * One queue lasts the reader's whole life, so bytes left over by one pass stay for the next.
	 */
	private final ByteQueue mQueue = new ByteQueue();

	public NetworkReader(InputStream input, iNetworkReaderPacketProcessor processor) {
		mInput = input;
		mProcessor = processor;
	}

	/**
	 * Returns when the stream ends; a packet that breaks the protocol throws IOException.
	 */
	public void readAll() throws IOException {
		byte[] buffer = new byte[4096];
		int read;
		while ((read = mInput.read(buffer)) != -1) {
			mQueue.write(buffer, 0, read);
			ParserResult result;
			// A chunk may yield zero, one or several packets; the loop stops at the first result
			// that is not PARSED.
			while ((result = ReturnMessageParser.parsePacket(mQueue)).mResult == ParserResult.PARSED) {
				mProcessor.onNetworkReaderPacketReady(result.mPacket);
			}
			if (result.mResult == ParserResult.PROTOCOL_ERROR) {
				throw new IOException("Protocol error");
			}
		}
	}
}
