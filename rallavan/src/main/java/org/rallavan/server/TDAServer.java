/*
 * Declares two setup calls: one takes a path tree of RequestProcessor values, the other a
 * WSProcessor path tree with its CentralServerStore and new-connection handler.
 */
package org.rallavan.server;

import org.rallavan.server.path.PathTree;
import org.rallavan.server.tda.WSReceiver;
import org.rallavan.servlet.tda.RequestProcessor;
import org.rallavan.ziwsh.intf.WSProcessor;

public interface TDAServer {

	public void httpMappingTree(PathTree<RequestProcessor> tree);

	public void wsMappingTree(CentralServerStore store, PathTree<WSProcessor> tree, NewConnectionHandler<? extends WSReceiver> handler);

}
