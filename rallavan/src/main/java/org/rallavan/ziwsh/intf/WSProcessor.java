package org.rallavan.ziwsh.intf;

/**
 * Told when its websocket connection opens, of each text message, and when it closes.
 */
public interface WSProcessor {
	void open(WSResponder responder);

	/**
	 * The responder comes with each call, so one processor can serve many connections.
	 */
	void onText(WSResponder responder, String text);

	void close(WSResponder responder);
}
