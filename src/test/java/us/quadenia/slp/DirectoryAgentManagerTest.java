/*
 * Drives the DirectoryAgentManager singleton against DirectoryAgentStub processes bound to
 * loopback addresses, and checks the listener events and DA lists it produces. start() launches
 * two stubs, sets the net.slp properties, gets the manager and waits for its first found event.
 * Each test then calls pass() to clear the shared Recorder and reset the manager, and reads events
 * from the Recorder. restore() puts back the enabled flag and DEFAULT scopes after each test, so
 * state changed by one test does not carry into the next.
 */
package us.quadenia.slp;

import static org.junit.Assert.*;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.util.*;
import java.util.concurrent.*;

import org.junit.*;

import us.quadenia.slp.misc.DAAddress;

/**
 * The manager's jobs against Directory Agent stand-ins (stubs/DirectoryAgentStub.java) on loopback:
 * the static list holds 127.0.0.2 serving DEFAULT, 127.0.0.3 with no DA and 127.0.0.4 serving other.
 */
public class DirectoryAgentManagerTest {
  
  /**
   * Every stub and net.slp.port use this port, so the DAs differ only by loopback address.
   */
  private static final String PORT = "14427";
  private static final List<Process> _stubs = new ArrayList<>();
  private static final Recorder _events = new Recorder();
  private static DirectoryAgentManager _manager;
  
  /** Records each event as "found 127.0.0.2" and the like. */
  static class Recorder extends LinkedBlockingQueue<String> implements DirectoryAgentListener {
    public void directoryAgentFound(DirectoryAgentDescriptor DA) { add("found", DA); }
    public void directoryAgentRebooted(DirectoryAgentDescriptor DA) { add("rebooted", DA); }
    public void directoryAgentDown(DirectoryAgentDescriptor DA) { add("down", DA); }
    /**
     * Keys each event by IP address alone, so assertions compare against strings such as found
     * 127.0.0.2.
     */
    void add(String event, DirectoryAgentDescriptor DA) { add(event + " " + DA.getDAAddress().getAddress().getHostAddress()); }
    /**
     * Returns null after 10 s with no event, which makes an assertEquals fail instead of hanging.
     */
    String next() throws InterruptedException { return poll(10, TimeUnit.SECONDS); }
  }
  
  @BeforeClass
  public static void start() throws Exception {
    startDA("127.0.0.2", PORT, "DEFAULT");
    startDA("127.0.0.4", PORT, "other");
    System.setProperty("net.slp.DAAddresses", "127.0.0.2,127.0.0.3,127.0.0.4");
    System.setProperty("net.slp.port", PORT);
    _manager = DirectoryAgentManager.getInstance();
    _manager.addDirectoryAgentListener(_events);
    assertEquals("found 127.0.0.2", _events.next()); // the first pass, started by getInstance()
  }
  
  @AfterClass
  public static void stop() {
    _stubs.forEach(Process::destroy);
  }
  
  @After
  public void restore() {
    // Runs even when a test fails midway, undoing what the disable and scope tests change.
    _manager.setEnabled(true);
    _manager.setAgentScopes(new ScopeList("DEFAULT"));
  }
  
  static Process startDA(String... args) throws IOException {
    // Runs the stub source file with this JVM. The path is relative, so the working directory must
    // be the project root.
    List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "stubs/DirectoryAgentStub.java"));
    command.addAll(List.of(args));
    Process stub = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
    _stubs.add(stub);
    // Blocks until the stub prints its line, which it does only after its socket is bound.
    new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine(); // ready
    return stub;
  }
  
  /** Forgets all and starts a new pass. */
  static void pass() {
    // Clears first, so events left over from an earlier pass cannot be read as this pass's events.
    _events.clear();
    _manager.reset();
  }
  
  @Test
  public void activeDiscoveryListsTheDAsThatAnswer() throws Exception {
    pass();
    assertEquals("found 127.0.0.2", _events.next());
    // Collections.list keeps reading until the enumeration finishes, so the count covers the whole
    // pass.
    List listed = Collections.list(_manager.getDirectoryAgents()); // ends with the pass
    assertEquals(1, listed.size());
    // Shows both the URL and a measured response time in the descriptor's toString text.
    assertTrue(listed.toString(), listed.get(0).toString().matches("service:directory-agent://127.0.0.2.*response time \\d+ ms"));
  }
  
  @Test
  public void adverts() throws Exception {
    DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
    Process stub = startDA("127.0.0.5", PORT, "DEFAULT", "127.0.0.1:" + socket.getLocalPort());
    DatagramPacket advert = receive(socket);
    byte[] bytes = advert.getData();
    int length = advert.getLength();
    // With passive detection off, the unsolicited advert (XID 0) must be ignored, while one
    // carrying a non-zero XID still counts.
    System.setProperty("net.slp.passiveDADetection", "false");
    hand(advert, length); // unsolicited
    bytes[11] = 7; // now a reply's XID
    // Three bytes short cuts off the SPI length and the auth block count, so parsing fails and the
    // advert is dropped.
    hand(advert, length - 3);
    // Offset 17 is the low byte of the error code. It follows the 12-byte header, the 2-byte tag
    // length and "en".
    bytes[17] = 1; // error code
    hand(advert, length);
    bytes[17] = 0;
    // Function id 1 makes parseSLPMessageBody reject it as not a DAAdvert.
    bytes[1] = 1; // a SrvRqst
    hand(advert, length);
    bytes[1] = 8;
    // None of the four adverts so far may have registered the DA.
    assertNull(_manager.getDirectoryAgentDescriptor(new DAAddress(null, advert.getAddress(), advert.getPort())));
    hand(advert, length);
    assertEquals("found 127.0.0.5", _events.next());
    // The boot timestamp sits at offset 18. Raising it by one makes the same DA look rebooted.
    ByteBuffer.wrap(bytes).putInt(18, ByteBuffer.wrap(bytes).getInt(18) + 1);
    hand(advert, length);
    assertEquals("rebooted 127.0.0.5", _events.next());
    System.setProperty("net.slp.passiveDADetection", "true");
    stub.destroy();
    // Sent by the stub's shutdown hook; a zero timestamp is expected to report the DA down.
    advert = receive(socket); // unsolicited, boot timestamp 0
    hand(advert, advert.getLength());
    assertEquals("down 127.0.0.5", _events.next());
  }
  
  static DatagramPacket receive(DatagramSocket socket) throws IOException {
    DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
    socket.receive(packet);
    return packet;
  }
  
  /**
   * Wraps the same byte array, so each edit to bytes reaches the next message; length limits what
   * the manager sees.
   */
  static void hand(DatagramPacket advert, int length) {
    _manager.DAAdvertReceived(new FixedSLPMessage(new DatagramPacket(advert.getData(), length, advert.getSocketAddress())));
  }
  
  @Test
  public void listenersAreToldOfKnownDAsOnceAndNothingOnceRemoved() throws Exception {
    pass();
    assertEquals("found 127.0.0.2", _events.next());
    Recorder late = new Recorder();
    _manager.addDirectoryAgentListener(late);
    // Added twice, late must still hold exactly one found event.
    _manager.addDirectoryAgentListener(late);
    assertEquals("[found 127.0.0.2]", late.toString());
    late.clear();
    _manager.removeDirectoryAgentListener(late);
    pass();
    assertEquals("found 127.0.0.2", _events.next());
    assertNull(late.poll(1, TimeUnit.SECONDS));
  }
  
  @Test
  public void disabledPassesFindNothing() throws Exception {
    _manager.setEnabled(false);
    pass();
    assertNull(_events.poll(2, TimeUnit.SECONDS));
    // Waits for the pass to end; false means the list stayed empty.
    assertFalse(_manager.getDirectoryAgents().hasMoreElements());
    _manager.setEnabled(true);
    pass();
    assertEquals("found 127.0.0.2", _events.next());
  }
  
  @Test
  public void onlyDAsServingTheAgentScopesAreFound() throws Exception {
    _manager.setAgentScopes(new ScopeList("other"));
    pass();
    assertEquals("found 127.0.0.4", _events.next());
    assertEquals(1, Collections.list(_manager.getDirectoryAgents()).size());
  }
}
