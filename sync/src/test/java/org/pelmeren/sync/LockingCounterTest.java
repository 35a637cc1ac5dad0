/*
 * Checks that LockingCounter.waitForZero blocks while a lock or start is outstanding and returns
 * once a matching release or end brings the count to zero. A release from another thread must wake
 * the waiter, and a single end must wake several waiters. Without a release, the wait must end in
 * TimeoutException.
 */
package org.pelmeren.sync;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.Test;

public class LockingCounterTest {

  @Test
  public void releaseFromAnotherThreadLetsWaitForZeroReturn() throws Exception {
    LockingCounter lc = new LockingCounter();
    lc.lock("job");
    new Thread(() -> lc.release("job")).start();
    lc.waitForZero(5, TimeUnit.SECONDS);
    assertEquals(0, lc.getCount());
  }

  @Test(expected = TimeoutException.class)
  public void waitForZeroTimesOutWithoutRelease() throws Exception {
    LockingCounter lc = new LockingCounter();
    lc.lock("job");
    lc.waitForZero(100);
  }

  @Test
  public void endReachingZeroWakesEveryWaiter() throws Exception {
    LockingCounter lc = new LockingCounter();
    lc.start();
    CompletableFuture<Void> first = CompletableFuture.runAsync(() -> waitQuietly(lc));
    CompletableFuture<Void> second = CompletableFuture.runAsync(() -> waitQuietly(lc));
    // Gives both futures time to block before end runs, so the test checks that waiters already
    // blocked are woken.
    Thread.sleep(200);
    lc.end("x");
    CompletableFuture.allOf(first, second).get(2, TimeUnit.SECONDS);
  }

  private static void waitQuietly(LockingCounter lc) {
    try {
      lc.waitForZero(10, TimeUnit.SECONDS);
    } catch (TimeoutException ex) {
      throw new RuntimeException(ex);
    }
  }

}
