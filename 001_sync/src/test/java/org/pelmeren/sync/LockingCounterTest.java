package org.pelmeren.sync;

import static org.junit.Assert.assertEquals;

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

}
