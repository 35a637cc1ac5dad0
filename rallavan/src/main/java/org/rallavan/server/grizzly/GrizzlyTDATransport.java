/*
 * Wraps one websocket as a Transport: each addReceiver attaches a new listener that feeds that
 * receiver, and close closes the socket.
 */
package org.rallavan.server.grizzly;

import org.glassfish.grizzly.websockets.WebSocket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.server.tda.Transport;
import org.rallavan.server.tda.WSReceiver;

public class GrizzlyTDATransport implements Transport {
	protected final Logger transport = LoggerFactory.getLogger("ziwshtext");
	private final WebSocket socket;
	
	public GrizzlyTDATransport(WebSocket socket) {
		this.socket = socket;
	}

	@Override
	public void addReceiver(WSReceiver receiver) {
		// The listener opens the receiver as it is built.
		socket.add(new GrizzlyTDAWSListener(socket, receiver));
	}

	public void close() {
		socket.close();
	}
}
