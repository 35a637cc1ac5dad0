package org.rallavan.server.tda;

import org.rallavan.ziwsh.intf.WSResponder;

/** A WSSender is the mechanism by which a WS session sends data to a remote party
 * 
 *
 */
public interface WSSender extends WSResponder {

}
