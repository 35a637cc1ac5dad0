/*
 * Serves a classpath resource named by the "name" parameter. process resolves it relative to this
 * class's package, opens a connection and streams the contents as text through sendText. No
 * content type is passed, and the length is the one the connection reports.
 */
package org.rallavan.servlet.basic;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;

import org.rallavan.servlet.tda.ParameterSource;
import org.rallavan.servlet.tda.RequestPathParameters;
import org.rallavan.servlet.tda.RequestProcessor;
import org.rallavan.servlet.tda.Responder;
import org.pelmeren.exceptions.NotImplementedException;

public class ResourceResponseProcessor extends InputStreamResponder implements RequestProcessor, RequestPathParameters {
	private String fromResource;

	@Override
	public void stringValue(String name, String value, ParameterSource source) {
		// Only the "name" parameter counts, from any source, and a later value replaces an earlier
		// one.
		if (name.equals("name"))
			fromResource = value;
	}

	@Override
	public void process(Responder r) throws IOException {
		// Resolved relative to this class's package; a name that starts with "/" or has a ".."
		// segment would leave it, so it is not looked up.
		boolean inside = !fromResource.startsWith("/") && !Arrays.asList(fromResource.split("[/\\\\]")).contains("..");
		URL resource = inside ? getClass().getResource(fromResource) : null;
		if (resource == null) {
			throw new RuntimeException("There is no resource " + fromResource);
		}
		URLConnection conn = resource.openConnection();
		// getContentLength gives -1 when the length is unknown, and sendText's positive check then
		// leaves the length unset.
		sendText(r, new InputStreamReader(conn.getInputStream()), null, conn.getContentLength());
	}

	public void hasSegment(String segment) {
		throw new NotImplementedException();
	}

	public void integerValue(String name, int value, ParameterSource source) {
		throw new NotImplementedException();
	}

	public void doubleValue(String name, double value, ParameterSource source) {
		throw new NotImplementedException();
	}

}
