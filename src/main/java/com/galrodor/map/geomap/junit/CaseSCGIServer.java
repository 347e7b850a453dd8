/*
 * Creates an EchoSCGIServer on port 4000 and calls its run method directly on the test thread.
 */
package com.galrodor.map.geomap.junit;

import junit.framework.TestCase;

public class CaseSCGIServer extends TestCase
{

  public void testSCGIServer() throws Exception
  {
    EchoSCGIServer echo_server = new EchoSCGIServer(4000);
    echo_server.run();
  }

}
