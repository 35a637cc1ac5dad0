/*
 * Keeps a shared count that start sets to one, lock raises and end or release lower, so a thread
 * can block in waitForZero until the count reaches zero or a deadline passes. Each decrement that
 * reaches zero calls notifyAll under this object's monitor, which is the monitor waitForZero waits
 * on.
 */
package org.pelmeren.sync;

import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LockingCounter {

  private static final Logger logger = LoggerFactory.getLogger("Utils");

  private final AtomicInteger counter = new AtomicInteger(0);

  public void start() {
    // Starting at one keeps waiters blocked until end is called, even with no lock taken: start,
    // lock, release leaves 1, then end gives 0.
    counter.set(1);
    logger.info("reset counter to 1");
  }

  public void end(String name) {
    int cnt = counter.decrementAndGet();
    logger.info("end of " + name + ": " + cnt);
    synchronized (this) {
      if (cnt == 0) {
        this.notifyAll();
      }
    }
  }

  public void waitForZero(int timeout, TimeUnit unit) throws TimeoutException {
    // Converts to milliseconds and casts to int, so 2 seconds becomes 2000.
    waitForZero((int) TimeUnit.MILLISECONDS.convert(timeout, unit));
  }

  public void waitForZero(int ms) throws TimeoutException {

    logger.info("going to wait for " + ms + " for locking counter, currently with " + counter.get());
    // The deadline is fixed once, so every later wait shares one time budget.
    Date d = new Date(new Date().getTime() + ms);
    while (counter.get() != 0) {
      try {
        // Each wait lasts only until the deadline, and the count is checked under the lock, so
        // neither a late wait nor a missed wake-up can overrun it.
        long left = d.getTime() - new Date().getTime();
        if (left <= 0) {
          logger.error("locking counter timed out at " + new Date() + " waiting until " + d);
          throw new TimeoutException();
        }
        synchronized (this) {
          if (counter.get() != 0) {
            this.wait(left);
          }
        }
        logger.info("wait ended with locking counter at " + counter.get());
      } catch (InterruptedException ex) {
        logger.warn(
            "interrupted while waiting for lock until " + d + " but continuing ...");
      }
    }
    logger.info("counter = " + counter.get());
  }

  public boolean isZero() {
    return counter.get() == 0;
  }

  public void lock(String name) {
    int cnt = counter.incrementAndGet();
    logger.info("LOCK " + name + ": " + cnt);
  }

  public void release(String name) {
    int dec = counter.decrementAndGet();
    logger.info("RELEASE " + name + ": " + dec);
    synchronized (this) {
      // The release that reaches zero wakes every waiter.
      if (dec == 0) {
        this.notifyAll();
      }
    }
  }

  public int getCount() {
    return counter.get();
  }

}
