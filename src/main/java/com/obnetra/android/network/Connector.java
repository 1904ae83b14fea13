/*
 * Builds a ConnectionContext for the edge server: Hosts supplies the default host and the first
 * m2m port, the "server" preference overrides them, and the connect waits at most 30 seconds.
 */
package com.obnetra.android.network;

import android.content.Context;

import com.obnetra.android.utilities.Hosts;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class Connector {
	private static final String TAG = "Connector";
	private static final int CONNECT_TIMEOUT = 30000;

	/**
	 * Connects to the edge server named by DevLab's "server" setting (host or host:port) when it is
	 * set, else to Hosts.edge() on the first m2m port. Returns null when no connection can be made.
	 */
	public static ConnectionContext connectEdge(boolean stage, Context context) {
		Hosts hosts = new Hosts(context);
		String host = hosts.edge();
		int port = hosts.m2m_ports()[0];
		String server = QikUtil.getStringPreference("server");
		if (!QikUtil.isEmpty(server)) {
			// Example: "localhost:1234" sets both host and port, while "localhost" alone changes
			// only the host and keeps the Hosts port.
			String[] parts = server.trim().split(":");
			host = parts[0];
			if (parts.length > 1) {
				port = Integer.parseInt(parts[1]);
			}
		}
		QLog.i(TAG, "Connecting to " + (stage ? "stage" : "prod") + " edge " + host + ":" + port);
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
			return new ConnectionContext(socket);
		} catch (IOException e) {
			QLog.e(TAG, "Cannot connect to " + host + ":" + port + ": " + e);
			return null;
		}
	}
}
