/*
 * Declares one operation that takes a path tree of WSProcessor values together with a
 * NewConnectionHandler for any WSReceiver subtype.
 */
package org.rallavan.server;

import org.rallavan.server.path.PathTree;
import org.rallavan.server.tda.WSReceiver;
import org.rallavan.ziwsh.intf.WSProcessor;

public interface CentralServerStore {

	public void addWSHandler(PathTree<WSProcessor> tree, NewConnectionHandler<? extends WSReceiver> handler);

}
