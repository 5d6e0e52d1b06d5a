package es.garletro.podcasts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: MainActivity boots the bridge with the three plugins, and a call reaches each. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void aCallReachesEachPlugin() throws Exception {
    OndaConsole app = OndaConsole.startQuiet();
    assertTrue(app.call("OndaMedia", "stop", "{}").getBoolean("success"));
    assertEquals(0, app.call("OndaLibrary", "snapshot", "{}").getJSONObject("data").getJSONArray("downloads").length());
    assertTrue(app.call("OndaCast", "disconnect", "{}").getBoolean("success"));
  }
}
