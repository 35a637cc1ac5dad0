/*
 * Routes Grizzly HTTP requests to RequestProcessor instances found in a PathTree. service gathers
 * the method, path, base URI, full URL with query, headers, parameters and cookies, and wraps the
 * response in a GrizzlyTDAResponder. handleRequest then builds a fresh processor and hands it each
 * piece of data it declares a need for through marker interfaces, calls process, and for
 * body-consuming processors starts GrizzlyAsyncBodyReader. When a thread label binder is given,
 * the label is bound for the duration of service and cleared afterwards.
 */
package org.rallavan.server.grizzly;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ScheduledExecutorService;

import org.glassfish.grizzly.http.Cookie;
import org.glassfish.grizzly.http.server.HttpHandler;
import org.glassfish.grizzly.http.server.Request;
import org.glassfish.grizzly.http.server.Response;
import org.glassfish.grizzly.http.util.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.server.TDADispatcher;
import org.rallavan.server.path.PathResolutionException;
import org.rallavan.server.path.PathTree;
import org.rallavan.server.tda.ProvideHostInfo;
import org.rallavan.server.tda.RequestMethod;
import org.rallavan.servlet.tda.BodyChunkHandler;
import org.rallavan.servlet.tda.CookieAware;
import org.rallavan.servlet.tda.NeedBaseURI;
import org.rallavan.servlet.tda.NeedFullURLWithQuery;
import org.rallavan.servlet.tda.ParameterSource;
import org.rallavan.servlet.tda.ProvideHeaders;
import org.rallavan.servlet.tda.RequestPathParameters;
import org.rallavan.servlet.tda.RequestProcessor;
import org.rallavan.servlet.tda.RequestQueryAndPostParameters;
import org.rallavan.servlet.tda.Responder;
import org.rallavan.servlet.tda.TDAConfiguration;
import org.pelmeren.collections.CollectionUtils;
import org.pelmeren.streamedlogger.api.LabelBinder;
import org.pelmeren.utils.FileUtils;

public class GrizzlyTDAHandler extends HttpHandler implements TDADispatcher {
	/**
	 * Also used by GrizzlyAsyncBodyReader for its logging.
	 */
	final static Logger logger = LoggerFactory.getLogger("tdaserver");
	private final LabelBinder streamer;
	private final String streamName;
	private final ScheduledExecutorService ses;
	private final PathTree<RequestProcessor> mappingTree;

	/**
	 * Without a label binder, service binds no thread label.
	 */
	public GrizzlyTDAHandler(ScheduledExecutorService ses, PathTree<RequestProcessor> tree) {
		this(null, null, ses, tree);
	}
	
	public GrizzlyTDAHandler(LabelBinder streamer, String streamName, ScheduledExecutorService ses, PathTree<RequestProcessor> tree) {
		this.streamer = streamer;
		this.streamName = streamName;
		this.ses = ses;
		this.mappingTree = tree;
	}
	
	@Override
	public void service(Request request, Response response) throws Exception {
		if (streamer != null)
			streamer.bindLabelToThread(streamName);
		String method = request.getMethod().getMethodString();
		String path = request.getPathInfo();
		GrizzlyTDAResponder responder = null;
		try {
			GrizzlyTDAConfiguration config = new GrizzlyTDAConfiguration();
			String query = request.getQueryString();
			Map<String, String[]> parameters = request.getParameterMap();
			// Taking the request URI off the end of the full URL leaves the scheme, host and port.
			String baseUri = request.getRequestURL().substring(0, request.getRequestURL().length() - request.getRequestURI().length());
			StringBuilder requestURL = request.getRequestURL();
			if (query != null) {
				requestURL.append("?");
				requestURL.append(query);
			}
			Cookie[] cookies = request.getCookies();
			responder = new  GrizzlyTDAResponder(ses, new GrizzlyResponseTrampoline(response));
			
			handleRequest(config, request.getServerName(), request.getServerPort(), method, baseUri, path, requestURL.toString(), allHeaders(request), parameters, cookies, new GrizzlyNIOStreamSource(request.getNIOInputStream()), responder);
		} catch (PathResolutionException ex) {
			logger.info("Path not found: " + method + " " + path);
			logger.info(new String(FileUtils.readAllStream(request.getInputStream())));
			response.setStatus(HttpStatus.NOT_FOUND_404);
			return;
		} catch (Exception ex) {
			logger.error("error processing request " + request, ex);
			// responder is still null if the failure came before it was created, so the status is
			// set on the response itself.
			if (responder == null)
				response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR_500);
			else
				responder.handleError(ex);
			return;
		} finally {
			if (streamer != null)
				streamer.bindLabelToThread(null);
		}
	}

	/**
	 * Headers are keyed in natural String order, which is case-sensitive, and each name maps to
	 * all of its values.
	 */
	private Map<String, List<String>> allHeaders(Request request) {
		Map<String, List<String>> ret = new TreeMap<>();
		for (String h : request.getHeaderNames()) {
			ret.put(h, CollectionUtils.array(request.getHeaders(h).iterator()));
		}
		return ret;
	}

	@Override
	public void handleRequest(TDAConfiguration config, String host, int port, String method, String baseUri, String path, String pathQuery,
			Map<String,List<String>> headers, Map<String,String[]> parameters, Cookie[] cookies, GrizzlyNIOSource body, Responder responder) throws Exception {
		// A null result means no handler matched, and the 404 is sent through the responder rather
		// than the raw response.
		RequestProcessor instance = mappingTree.makeHandler(config, path); // Create a new instance of this handler
		if (instance == null) {
			responder.setStatus(404);
			responder.write("no handler found for " + path, null);
			responder.done();
			return;
		}
		// Each optional interface receives its data before process runs, in this order: host,
		// method, full URL, base URI, headers, path parameters, query or post parameters, cookies.
		if (instance instanceof ProvideHostInfo)
			((ProvideHostInfo)instance).provideHost(host, port);
		if (instance instanceof RequestMethod)
			((RequestMethod)instance).requestMethod(method);
		if (instance instanceof NeedFullURLWithQuery)
			((NeedFullURLWithQuery)instance).fullURLWithQuery(pathQuery);
		if (instance instanceof NeedBaseURI)
			((NeedBaseURI)instance).baseUri(baseUri);
		if (instance instanceof ProvideHeaders) {
			ProvideHeaders h = (ProvideHeaders) instance;
			// A header with several values produces one header call per value.
			for (Map.Entry<String, List<String>> he : headers.entrySet()) {
				for (String s : he.getValue())
					h.header(he.getKey(), s);
			}
		}
		if (instance instanceof RequestPathParameters)
			mappingTree.populate((RequestPathParameters)instance, path); // Populate it out
		if (instance instanceof RequestQueryAndPostParameters) {
			RequestQueryAndPostParameters qpp = (RequestQueryAndPostParameters) instance;
			for (Map.Entry<String, String[]> pe : parameters.entrySet()) {
				for (String v : pe.getValue()) {
					logger.debug("offering parameter " + v + " for " + pe.getKey());
					qpp.stringValue(pe.getKey(), v, ParameterSource.QUERYPOST);
				}
			}
		}
		// Only the cookie names the processor asks for are passed on; each request cookie is
		// matched against the first equal wanted name, and a repeated cookie name is delivered
		// once per occurrence.
		if (instance instanceof CookieAware && cookies != null) {
			CookieAware ca = (CookieAware) instance;
			String[] wanted = ca.cookiesWanted();
			if (wanted != null) {
				for (Cookie c : cookies) {
					for (String s : wanted)
						if (c.getName().equals(s)) {
							ca.cookie(s, c.getValue());
							break;
						}
				}
			}
		}
		logger.info("Handling " + method + " " + pathQuery + " with " + instance);
		// Body reading starts only after process returns, so process cannot see body chunks.
		instance.process(responder);
		if (instance instanceof BodyChunkHandler) {
			// Without a content-length entry the limit stays at Long.MAX_VALUE and the reader ends
			// on the stream's all-data-read callback; with "100000" it reads chunks of 64000 and
			// then 36000 bytes, then stops.
			long contentLength = Long.MAX_VALUE;
			if (headers.containsKey("content-length")) {
				List<String> lcl = headers.get("content-length");
				if (lcl.size() > 0) {
					contentLength = Long.parseLong(lcl.get(0));
				}
			}
			// The responder passed in must implement GrizzlyBodyBlocker; blockForBody is called
			// before any body bytes are handed to the processor.
			GrizzlyBodyBlocker gr = (GrizzlyBodyBlocker) responder;
			gr.blockForBody();
			BodyChunkHandler bch = (BodyChunkHandler) instance;
			GrizzlyAsyncBodyReader handler = new GrizzlyAsyncBodyReader(body, contentLength, gr, bch);
			// Bytes already buffered are read on this thread; if they complete the body, doneDone
			// is set and no read callback is registered.
			if (body.hasRemaining()) // if there is any data still in the buffer, we have to use it up ...
				handler.onDataAvailable();
			if (!handler.doneDone)
				body.notifyAvailable(handler); // wait for the rest of the body
		}
	}
}
