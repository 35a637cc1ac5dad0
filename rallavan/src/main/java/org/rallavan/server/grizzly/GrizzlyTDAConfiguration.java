/*
 * An empty TDAConfiguration; GrizzlyTDAHandler creates a new one for each request.
 */
package org.rallavan.server.grizzly;

import org.rallavan.servlet.tda.TDAConfiguration;

public class GrizzlyTDAConfiguration implements TDAConfiguration {

}
