package com.melrotec.audiolab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: `mvn test -Dtest=Launch [-Dseconds=N]` starts the app under Robolectric, prints the
 * page's address and keeps serving until stopped (or for N seconds). Surefire's default run skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
  @Test
  public void serve() throws Exception {
    Host host = Host.start();
    System.out.println("AudioLab is serving at " + host.url);
    long seconds = Long.getLong("seconds", 0);
    long until = System.currentTimeMillis() + seconds * 1000;
    while (seconds == 0 || System.currentTimeMillis() < until) Host.idle();
  }
}
