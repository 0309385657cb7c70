/*
 * Starts MainActivity through Host, checks that the three plugins are registered on its bridge,
 * and checks that one BrilabexBilling call goes through the bridge and back with the direct store
 * channel.
 */
package com.brilabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startsWithThePluginsAndAnswersThroughTheBridge() throws Exception {
    Host host = new Host();
    for (String plugin : new String[] {"BrilabexBilling", "BrilabexPaymentWebView", "PpgCamera"}) {
      assertNotNull(plugin, host.main.get().getBridge().getPlugin(plugin));
    }
    assertEquals("{\"channel\":\"direct\"}", host.answer("BrilabexBilling", "getStoreChannel", "{}").toString());
  }
}
