/*
 * Builds a Grizzly HTTP server listening on one port on all interfaces, with TLS when an SSL
 * configuration is given and a websocket add-on on its listener. httpMappingTree installs one
 * handler for every request path that routes through the given path tree, handing it the optional
 * stream logger and a five-thread scheduler. wsMappingTree passes websocket trees to a separate
 * store. stop either halts at once or lets the server shut down over a grace period.
 */
package org.rallavan.server.grizzly;

import java.io.IOException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.glassfish.grizzly.http.server.HttpHandlerRegistration;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.grizzly.http.server.NetworkListener;
import org.glassfish.grizzly.nio.transport.TCPNIOTransport;
import org.glassfish.grizzly.nio.transport.TCPNIOTransportBuilder;
import org.glassfish.grizzly.ssl.SSLEngineConfigurator;
import org.glassfish.grizzly.threadpool.ThreadPoolConfig;
import org.glassfish.grizzly.websockets.WebSocketAddOn;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.server.CentralServerStore;
import org.rallavan.server.NewConnectionHandler;
import org.rallavan.server.TDAServer;
import org.rallavan.server.path.PathTree;
import org.rallavan.server.tda.WSReceiver;
import org.rallavan.servlet.tda.RequestProcessor;
import org.rallavan.ziwsh.intf.WSProcessor;
import org.pelmeren.streamedlogger.api.LabelBinder;

public class GrizzlyTDAServer implements TDAServer {
	protected static final Logger logger = LoggerFactory.getLogger("tdaserver");
	private final LabelBinder streamer;
	private final String streamName;
	private final HttpServer server;
	private final NetworkListener listener;
	/**
	 * Core pool of five threads, passed to the HTTP handler and shut down with the server.
	 */
	private final ScheduledExecutorService ses;
	
	public GrizzlyTDAServer(int port) {
		// Plain HTTP with no stream logging, since SSL, streamer and stream name are all null.
		this(null, port);
	}
	
	public GrizzlyTDAServer(SSLEngineConfigurator sslEngineConfig, int port) {
		this(sslEngineConfig, port, null, null);
	}
	
	public GrizzlyTDAServer(SSLEngineConfigurator sslEngineConfig, int port, LabelBinder streamer, String streamName) {
		this.streamer = streamer;
		this.streamName = streamName;
		server = new HttpServer();
		ses = new ScheduledThreadPoolExecutor(5);
		listener = new NetworkListener("grizzly", "0.0.0.0", port);
		logger.info("Opened TDA server on port " + port);
		if (sslEngineConfig != null) {
			listener.setSSLEngineConfig(sslEngineConfig);
			listener.setSecure(true);
			logger.info("Configured TDA server on port " + port + " to be secure using " + sslEngineConfig);
		}
		TCPNIOTransport transport = TCPNIOTransportBuilder.newInstance().build();
		ThreadPoolConfig config = transport.getWorkerThreadPoolConfig();
		// Line breaks are replaced so the configuration fits on one log line.
		logger.info("Have default thread pool config " + config.toString().replaceAll("[\\n\\r]", "  "));
		listener.setTransport(transport);
		server.addListener(listener);
		WebSocketAddOn ws = new WebSocketAddOn();
        // Only the one listener added above exists here, so it is the only one to get the add-on.
        for (NetworkListener nl : server.getListeners()) {
            nl.registerAddOn(ws);
        }
	}

	@Override
	public void httpMappingTree(PathTree<RequestProcessor> tree) {
		GrizzlyTDAHandler handler = new GrizzlyTDAHandler(streamer, streamName, ses, tree);
        server.getServerConfiguration().addHttpHandler(handler, 
        		HttpHandlerRegistration.builder()
        			.contextPath(null)
        			.urlPattern("/*")
        			.build());
	}

	@Override
	public void wsMappingTree(CentralServerStore store, PathTree<WSProcessor> tree,
			NewConnectionHandler<? extends WSReceiver> handler) {
		// Without a store an empty tree is accepted silently, but a non-empty one throws.
		if (store != null)
			store.addWSHandler(tree, handler);
		else if (!tree.isEmpty())
			throw new RuntimeException("Trying to add ws paths without providing ws configuration");
	}

	public void start() throws IOException {
		server.start();
	}
	
	public int getPort() {
		return listener.getPort();
	}
	
	public void stop() {
		// Requests and pending timeout tasks are dropped at once.
		server.shutdownNow();
		ses.shutdownNow();
	}

	public void stop(int time, TimeUnit unit) {
		// Lets the server finish in-flight work for up to the given time.
		server.shutdown(time, unit);
		// Timeouts already set still fire during the grace period.
		ses.shutdown();
	}
}
