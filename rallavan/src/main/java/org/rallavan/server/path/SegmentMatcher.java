/*
 * Tests one path segment and, on a match, records whatever parameter that segment carries.
 */
package org.rallavan.server.path;

import org.rallavan.servlet.tda.RequestPathParameters;

interface SegmentMatcher {

	boolean matches(String seg);

	void tell(RequestPathParameters instance, String seg);

}
