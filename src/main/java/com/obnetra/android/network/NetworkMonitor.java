/*
 * Runs one NetworkReader over a connection's input on its own named thread, which ends at end of
 * stream or on the first IOException.
 */
package com.obnetra.android.network;

import com.obnetra.android.utilities.QLog;

import java.io.IOException;

/**
 * Thread that reads the edge connection until it closes, passing each packet to the processor.
 */
public class NetworkMonitor extends Thread {
	private static final String TAG = "NetworkMonitor";

	private final ConnectionContext mContext;
	private final NetworkReader.iNetworkReaderPacketProcessor mProcessor;

	public NetworkMonitor(ConnectionContext context, NetworkReader.iNetworkReaderPacketProcessor processor) {
		super(TAG);
		mContext = context;
		mProcessor = processor;
	}

	@Override
	public void run() {
		try {
			// The processor is called on this thread, not on the main thread.
			new NetworkReader(mContext.getInput(), mProcessor).readAll();
			QLog.i(TAG, "Connection closed by the server");
		} catch (IOException e) {
			// Protocol errors from NetworkReader also arrive here as IOException.
			QLog.i(TAG, "Connection ended: " + e);
		}
	}
}
