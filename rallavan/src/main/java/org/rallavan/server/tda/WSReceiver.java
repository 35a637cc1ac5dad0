package org.rallavan.server.tda;

import org.rallavan.ziwsh.intf.WSProcessor;

/** Marker interface for WSReceiver - subclass that as appropriate.
 * 
 * All functionality is provided through {@link WSProcessor}.
 *
 */
public interface WSReceiver extends WSProcessor {

}
