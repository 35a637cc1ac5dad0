package org.pelmeren.streamedlogger.api;

/**
 * Binds a log stream label to the current thread; a null label unbinds it.
 */
public interface LabelBinder {
  void bindLabelToThread(String label);
}
