package org.rallavan.servlet.tda;

/**
 * The server's settings as handed to each handler that is made; the server decides what it holds.
 */
public interface TDAConfiguration {

}
