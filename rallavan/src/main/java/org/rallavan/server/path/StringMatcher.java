/*
 * Matches any segment and stores its text as a path parameter under the configured field name.
 */
package org.rallavan.server.path;

import org.rallavan.servlet.tda.ParameterSource;
import org.rallavan.servlet.tda.RequestPathParameters;

class StringMatcher implements SegmentMatcher {

	private final String field;

	public StringMatcher(String field) {
		this.field = field;
	}

	@Override
	public boolean matches(String seg) {
		// Every segment is accepted, whatever its text.
		return true;
	}

	@Override
	public void tell(RequestPathParameters instance, String seg) {
		instance.stringValue(field, seg, ParameterSource.PATH);
	}

}
