/*
 * Builds a server from two command-line arguments, a port and a folder, and keeps it running. HTTP
 * routes go into one SimplePathTree and websocket routes into another, and both are handed to the
 * server before start is called. The file and resource routes are made through Instantiator maps
 * whose "class" entry names the processor to build, and both share one items map. The echo route's
 * factory returns a new EchoReceiver each time it is called.
 */
package org.rallavan.example;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.rallavan.server.di.DehydratedHandler;
import org.rallavan.server.di.Instantiator;
import org.rallavan.server.grizzly.GrizzlyTDAServer;
import org.rallavan.server.grizzly.GrizzlyTDAWebSocketHandler;
import org.rallavan.server.path.SimplePathTree;
import org.rallavan.server.tda.WSReceiver;
import org.rallavan.servlet.basic.FileResponseProcessor;
import org.rallavan.servlet.basic.ResourceResponseProcessor;
import org.rallavan.servlet.tda.RequestProcessor;
import org.rallavan.ziwsh.intf.WSProcessor;
import org.rallavan.ziwsh.intf.WSResponder;

/**
 * Starts a server on the port given (0 picks one) that serves the files of the folder given under
 * /files/, the resources beside ResourceResponseProcessor under /res/, and a websocket echo on /echo.
 */
public class Example {

	/**
	 * Says "welcome" when a connection opens, and sends each text back.
	 */
	public static class EchoReceiver implements WSReceiver {
		@Override
		public void open(WSResponder responder) {
			responder.send("welcome");
		}

		@Override
		public void onText(WSResponder responder, String text) {
			responder.send(text);
		}

		@Override
		public void close(WSResponder responder) {
		}
	}

	public static void main(String[] args) throws Exception {
		// args[0] is parsed before anything else, so a missing or non-numeric port throws before
		// any route is set up.
		GrizzlyTDAServer server = new GrizzlyTDAServer(Integer.parseInt(args[0]));
		Map<String, Object> items = new HashMap<>();
		SimplePathTree<RequestProcessor> http = new SimplePathTree<>();
		Map<String, Object> files = new HashMap<>();
		files.put("class", FileResponseProcessor.class.getName());
		// "under" holds a File object rather than a path string.
		files.put("under", new File(args[1]));
		files.put("type", "text/plain");
		// The trailing * catches everything below /files/, and the whole remaining path is
		// reported as a single value named "*".
		http.add("/files/*", new DehydratedHandler<>(new Instantiator("files", files), items));
		Map<String, Object> resources = new HashMap<>();
		resources.put("class", ResourceResponseProcessor.class.getName());
		http.add("/res/{name}", new DehydratedHandler<>(new Instantiator("resources", resources), items));
		server.httpMappingTree(http);
		SimplePathTree<WSProcessor> ws = new SimplePathTree<>();
		ws.add("/echo", config -> new EchoReceiver());
		// The last argument attaches each handler to its transport through addReceiver.
		server.wsMappingTree(new GrizzlyTDAWebSocketHandler(), ws, (transport, handler) -> transport.addReceiver(handler));
		server.start();
		// With port 0 the real port is only known after start, so it is read here.
		System.out.println("Listening on port " + server.getPort());
		// A thread that joins itself never returns, so main blocks here while the server runs.
		Thread.currentThread().join();
	}
}
