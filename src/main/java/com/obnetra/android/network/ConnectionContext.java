/*
 * Wraps one connected socket: output goes through a single DataOutputStream made at construction,
 * and input comes from the socket on each call.
 */
package com.obnetra.android.network;

import com.obnetra.android.utilities.QLog;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * An open connection to a server: packets are written to getSocketOutput and read from getInput.
 */
public class ConnectionContext {
	private final Socket mSocket;
	private final DataOutputStream mOutput;

	public ConnectionContext(Socket socket) throws IOException {
		mSocket = socket;
		mOutput = new DataOutputStream(socket.getOutputStream());
	}

	public DataOutputStream getSocketOutput() {
		return mOutput;
	}

	public InputStream getInput() throws IOException {
		// Socket.getInputStream throws IOException once the socket is closed.
		return mSocket.getInputStream();
	}

	public void close() {
		// A failed close is only logged, so callers need not catch anything.
		try {
			mSocket.close();
		} catch (IOException e) {
			QLog.w("ConnectionContext", "close failed", e);
		}
	}
}
