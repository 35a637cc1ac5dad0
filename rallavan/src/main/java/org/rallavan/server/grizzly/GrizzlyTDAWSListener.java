/*
 * Routes Grizzly events for one websocket to a processor: whole text messages go to onText and
 * close goes to close, always with the one responder made here. Fragments, binary messages, pings
 * and pongs throw NotImplementedException.
 */
package org.rallavan.server.grizzly;

import org.glassfish.grizzly.websockets.DataFrame;
import org.glassfish.grizzly.websockets.WebSocket;
import org.glassfish.grizzly.websockets.WebSocketListener;
import org.rallavan.ziwsh.intf.WSProcessor;
import org.pelmeren.exceptions.NotImplementedException;

public class GrizzlyTDAWSListener implements WebSocketListener {
	private final GrizzlyWSResponder responder;
	private final WSProcessor processor;

	public GrizzlyTDAWSListener(WebSocket socket, WSProcessor processor) {
		this.processor = processor;
		responder = new GrizzlyWSResponder(socket);
		// Opening happens on attach, before any message can arrive, which is why onConnect does
		// nothing.
		processor.open(responder);
	}

	@Override
	public void onConnect(WebSocket socket) {
	}

	@Override
	public void onFragment(WebSocket socket, String fragment, boolean last)	{
		throw new NotImplementedException();
	}

	@Override
	public void onFragment(WebSocket socket, byte[] fragment, boolean last)	{
		throw new NotImplementedException();
	}

	@Override
	public void onMessage(WebSocket socket, String text) {
		processor.onText(responder, text);
	}

	@Override
	public void onMessage(WebSocket socket, byte[] data) {
		throw new NotImplementedException();
	}

	@Override
	public void onPing(WebSocket socket, byte[] payload) {
		throw new NotImplementedException();
	}

	@Override
	public void onPong(WebSocket socket, byte[] payload) {
		throw new NotImplementedException();
	}

	@Override
	public void onClose(WebSocket socket, DataFrame frame) {
		// Uses the listener's own responder, so a dessication token set during the session is
		// visible here.
		processor.close(responder);
	}
}
