package org.pelmeren.utils;

import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

  /**
   * Reads the stream to its end.
   */
  public static byte[] readAllStream(InputStream is) throws IOException {
    // Blocks until end of stream; the caller still closes it.
    return is.readAllBytes();
  }

}
