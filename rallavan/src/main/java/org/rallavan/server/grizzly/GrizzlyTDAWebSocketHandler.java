/*
 * Registers itself with the global websocket engine for every path and routes each new socket to
 * the first registered path tree that can make a receiver for the upgrade path. The receiver is
 * fed host, headers, path parameters and query parameters according to the interfaces it
 * implements, then wrapped with a transport and handed to that tree's connection handler.
 * Concurrent maps track transport and receiver per socket, and onClose removes both and closes the
 * receiver.
 */
package org.rallavan.server.grizzly;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.glassfish.grizzly.websockets.DataFrame;
import org.glassfish.grizzly.websockets.DefaultWebSocket;
import org.glassfish.grizzly.websockets.WebSocket;
import org.glassfish.grizzly.websockets.WebSocketApplication;
import org.glassfish.grizzly.websockets.WebSocketEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.server.CentralServerStore;
import org.rallavan.server.NewConnectionHandler;
import org.rallavan.server.path.PathResolutionException;
import org.rallavan.server.path.PathTree;
import org.rallavan.server.tda.ProvideHostInfo;
import org.rallavan.server.tda.WSReceiver;
import org.rallavan.servlet.tda.ParameterSource;
import org.rallavan.servlet.tda.ProvideHeaders;
import org.rallavan.servlet.tda.RequestPathParameters;
import org.rallavan.servlet.tda.RequestQueryAndPostParameters;
import org.rallavan.ziwsh.intf.WSProcessor;

public class GrizzlyTDAWebSocketHandler extends WebSocketApplication implements CentralServerStore {
	/**
	 * Pairs a path tree with the handler that takes each connection the tree resolves.
	 */
	public class TreeHandler {
		private final PathTree<WSProcessor> tree;
		private final NewConnectionHandler<WSReceiver> handler;
		public TreeHandler(PathTree<WSProcessor> tree, NewConnectionHandler<WSReceiver> handler) {
			this.tree = tree;
			this.handler = handler;
		}
	}
	private static final Logger logger = LoggerFactory.getLogger("tdaserver");
	private final Map<WebSocket,GrizzlyTDATransport> transports = new ConcurrentHashMap<WebSocket,GrizzlyTDATransport>();
	private final Map<WebSocket,WSProcessor> processors = new ConcurrentHashMap<WebSocket,WSProcessor>();
	private final List<TreeHandler> handlers = new ArrayList<TreeHandler>();
	
	public GrizzlyTDAWebSocketHandler() {
		WebSocketEngine.getEngine().register("", "/*", this);
	}
		
	@Override
	public void addWSHandler(PathTree<WSProcessor> tree, NewConnectionHandler<? extends WSReceiver> handler) {
		// The wildcard is cast away so every TreeHandler holds the same handler type.
		handlers.add(new TreeHandler(tree, (NewConnectionHandler<WSReceiver>) handler));
	}

	@Override
	public void onConnect(WebSocket socket) {
		// Only DefaultWebSocket exposes the upgrade request read below.
		if (!(socket instanceof DefaultWebSocket))
			throw new RuntimeException("Need a DefaultWebSocket");
		DefaultWebSocket ws = (DefaultWebSocket) socket;
		WSReceiver instance = null;
		String host = ws.getUpgradeRequest().getServerName();
		int port = ws.getUpgradeRequest().getServerPort();
		String path = ws.getUpgradeRequest().getPathInfo();
		try {
				// use the first registered tree that can make a handler for this path
				TreeHandler next = null;
				Iterator<TreeHandler> trees = handlers.iterator();
				// Stops at the first tree that resolves; for example if tree A throws
				// PathResolutionException and tree B resolves, next stays on B and B's tree and
				// handler are used below.
				while (instance == null && trees.hasNext()) {
					next = trees.next();
					try {
						instance = (WSReceiver) next.tree.makeHandler(null, path);
					} catch (PathResolutionException ex) {
						logger.debug("no route for " + path + " in " + next.tree);
					}
				}
				// Also reached when no trees are registered, since the loop never runs.
				if (instance == null) {
					logger.error("Could not make handler for " + path);
					ws.close();
					return;
				}
				if (instance instanceof ProvideHostInfo)
					((ProvideHostInfo)instance).provideHost(host, port);
				if (instance instanceof ProvideHeaders) {
					ProvideHeaders ph = (ProvideHeaders)instance;
					Enumeration<String> en = ws.getUpgradeRequest().getHeaderNames();
					// Each value of a repeated header is delivered in its own call.
					while (en.hasMoreElements()) {
						String h = en.nextElement();
						Enumeration<String> headers = ws.getUpgradeRequest().getHeaders(h);
						while (headers.hasMoreElements()) {
							ph.header(h, headers.nextElement());
						}
					}
				}
				if (instance instanceof RequestPathParameters)
					next.tree.populate((RequestPathParameters)instance, path);
				if (instance instanceof RequestQueryAndPostParameters) {
					RequestQueryAndPostParameters qpp = (RequestQueryAndPostParameters)instance;
					Map<String, String[]> parameters = ws.getUpgradeRequest().getParameterMap();
					for (Map.Entry<String, String[]> pe : parameters.entrySet()) {
						// Each value of a multi-valued parameter is offered separately, tagged as
						// query or post.
						for (String v : pe.getValue()) {
							logger.debug("offering parameter " + v + " for " + pe.getKey());
							qpp.stringValue(pe.getKey(), v, ParameterSource.QUERYPOST);
						}
					}
				}
				GrizzlyTDATransport t = new GrizzlyTDATransport(ws);
				transports.put(socket, t);
				next.handler.newConnection(t, instance);
				// Recorded only after newConnection succeeds, so if it throws the catch logs it
				// and onClose will not close this receiver.
				processors.put(socket, instance);
		} catch (Exception e) {
			logger.error("Could not make handler for websocket " + path, e);
		}
	}

	@Override
	public void onClose(WebSocket socket, DataFrame frame) {
		logger.info("closed " + socket);
		GrizzlyTDATransport t = transports.remove(socket);
		WSProcessor ws = processors.remove(socket);
		if (ws != null)
			ws.close(new GrizzlyWSResponder(socket));
	}
	
	protected boolean onError(WebSocket socket, Throwable t) {
		logger.info("error on " + socket, t);
		return false;
	}
}
