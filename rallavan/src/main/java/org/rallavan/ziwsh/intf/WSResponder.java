package org.rallavan.ziwsh.intf;

import java.net.URI;

/**
 * What a WSProcessor sends and closes its connection through.
 */
public interface WSResponder {
	void setDessication(String token);

	String dessicated();

	URI connectionName();

	void send(String text);

	void close(String reason);
}
