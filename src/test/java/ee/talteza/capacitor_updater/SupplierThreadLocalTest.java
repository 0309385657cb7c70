/*
 * Checks that SupplierThreadLocal calls its supplier once per thread: this thread gets 1 twice, a
 * second thread gets 2, remove makes the next get call it again for 3, and set skips the supplier,
 * so three calls in all.
 */
package ee.talteza.capacitor_updater;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;

public class SupplierThreadLocalTest {
  @Test
  public void eachThreadGetsTheSuppliersValueOnceAndAgainAfterRemove() throws Exception {
    AtomicInteger calls = new AtomicInteger();
    SupplierThreadLocal<Integer> local = new SupplierThreadLocal<>(calls::incrementAndGet);
    assertEquals(1, (int) local.get());
    assertEquals(1, (int) local.get());
    int[] other = new int[1];
    Thread thread = new Thread(() -> other[0] = local.get());
    thread.start();
    thread.join();
    assertEquals(2, other[0]);
    local.remove();
    assertEquals(3, (int) local.get());
    local.set(9);
    assertEquals(9, (int) local.get());
    assertEquals(3, calls.get());
  }
}
