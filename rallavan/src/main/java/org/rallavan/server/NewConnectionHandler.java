/*
 * Callback whose single method receives a Transport together with a handler of generic type T.
 */
package org.rallavan.server;

import org.rallavan.server.tda.Transport;

public interface NewConnectionHandler<T> {
	void newConnection(Transport transport, T handler);
}
