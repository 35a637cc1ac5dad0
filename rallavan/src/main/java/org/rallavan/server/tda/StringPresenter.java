/*
 * Callback for whole strings; StringAssembler passes null when it assembled nothing.
 */
package org.rallavan.server.tda;

@FunctionalInterface
public interface StringPresenter {

	void present(String string) throws Exception;

}
