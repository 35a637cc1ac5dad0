/*
 * Matches a path segment only when it equals the fixed text exactly, and records no parameter for
 * it.
 */
package org.rallavan.server.path;

import org.rallavan.servlet.tda.RequestPathParameters;

class LiteralMatcher implements SegmentMatcher {

	private final String mustMatch;

	public LiteralMatcher(String mustMatch) {
		this.mustMatch = mustMatch;
	}

	@Override
	public boolean matches(String seg) {
		// The comparison is case-sensitive, and a null segment never matches.
		return mustMatch.equals(seg);
	}

	@Override
	public void tell(RequestPathParameters instance, String seg) {
		// a literal segment carries no parameter value
	}

}
