package org.rallavan.server.tda;

/** Any given transport must provide a way of associating a user-defined {@link WSReceiver}
 * with a given WS connection for callbacks.  That is to say, having set up a transport, the
 * framework software MUST call back into the connection holding the physical connection in
 * order to register the receiver.
 *
 */
public interface Transport {

	/**
	 * Must be called once the transport is set up so callbacks can reach the receiver.
	 */
	void addReceiver(WSReceiver receiver);

}
