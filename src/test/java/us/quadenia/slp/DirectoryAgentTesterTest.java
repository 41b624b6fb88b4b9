/*
 * Checks that DirectoryAgentTester reports a known DA down when nothing replies, and that
 * XIDGenerator cycles through 1 to 65535 without ever giving 0.
 */
package us.quadenia.slp;

import static org.junit.Assert.*;

import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;

import us.quadenia.slp.misc.DAAddress;

public class DirectoryAgentTesterTest {
  
  @Test
  public void knownDAThatNoLongerAnswersIsReportedDown() throws Exception {
    DirectoryAgentManager manager = DirectoryAgentManager.getInstance(); // no DAs configured, session 0
    // The socket is bound but never read, so the SrvRqst gets no DAAdvert and the tester times out
    // after 3 s.
    DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress());
    DAAddress address = new DAAddress("service:directory-agent://127.0.0.1", silent.getLocalAddress(), silent.getLocalPort());
    DirectoryAgentDescriptor known = new DirectoryAgentDescriptor(address, 1, "DEFAULT", "");
    manager.directoryAgentFound(known);
    // Runs on this thread. With no reply and a known DA, the tester calls directoryAgentDown,
    // which should drop the descriptor.
    new DirectoryAgentTester(manager, known, address, XIDGenerator.nextXID(), 0).run();
    assertNull(manager.getDirectoryAgentDescriptor(address));
  }
  
  @Test
  public void xidsRunFrom1To65535AndAreNever0() {
    int first = XIDGenerator.nextXID();
    for (int i = 1; i < 65535; i++) {
      int xid = XIDGenerator.nextXID();
      assertTrue("" + xid, xid > 0 && xid <= 65535);
    }
    // 65535 calls after the first value bring the counter full circle back to it.
    assertEquals(first, XIDGenerator.nextXID());
  }
}
