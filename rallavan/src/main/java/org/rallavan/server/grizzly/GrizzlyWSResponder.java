/*
 * Sends text to one websocket, logging each outgoing message with a "> " prefix, and closes it
 * with the normal closure code and a reason. It also holds a dessication token for the processor.
 */
package org.rallavan.server.grizzly;

import java.net.URI;

import org.glassfish.grizzly.websockets.WebSocket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.ziwsh.intf.WSResponder;
import org.pelmeren.exceptions.NotImplementedException;

public class GrizzlyWSResponder implements WSResponder {
	protected final Logger transport = LoggerFactory.getLogger("ziwshtext");
	private final WebSocket socket;
	/**
	 * Null until setDessication; dessicated returns whatever was last set.
	 */
	private String token;
	
	public GrizzlyWSResponder(WebSocket socket) {
		this.socket = socket;
	}
	
	@Override
	public void setDessication(String token) {
		this.token = token;
	}

	@Override
	public String dessicated() {
		return token;
	}

	@Override
	public URI connectionName() {
		throw new NotImplementedException();
	}
	
	@Override
	public void send(String text) {
		transport.info("> " + text);
		socket.send(text);
	}

	@Override
	public void close(String reason) {
		socket.close(WebSocket.NORMAL_CLOSURE, reason);
	}
}
