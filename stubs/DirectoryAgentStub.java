/*
 * Stand-in for an SLP v2 Directory Agent (RFC 2608), to try and test the DirectoryAgentManager.
 * java stubs/DirectoryAgentStub.java <address> <port> <scopes> [<host:port to announce to>]
 */
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.*;

public class DirectoryAgentStub {

  /** Answers SrvRqsts for DAs in a scope of its own; announces its start and stop. */
  public static void main(String[] args) throws Exception {
    String url = "service:directory-agent://" + args[0] + ":" + args[1];
    String scopes = args[2];
    int boot = (int) (System.currentTimeMillis() / 1000);
    DatagramSocket socket = new DatagramSocket(new InetSocketAddress(args[0], Integer.parseInt(args[1])));
    if (args.length > 3) {
      String[] target = args[3].split(":");
      SocketAddress announceTo = new InetSocketAddress(target[0], Integer.parseInt(target[1]));
      send(socket, advert(0, boot, url, scopes), announceTo);
      Runtime.getRuntime().addShutdownHook(new Thread(() -> {
        try {
          send(socket, advert(0, 0, url, scopes), announceTo); // boot timestamp 0: going down
        } catch (IOException e) {
          e.printStackTrace();
        }
      }));
    }
    System.out.println("Directory Agent stand-in ready: " + url + " scopes " + scopes);
    byte[] buffer = new byte[1500];
    while (true) {
      DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
      socket.receive(packet);
      try {
        ByteBuffer in = ByteBuffer.wrap(buffer, 0, packet.getLength());
        if (in.get(0) != 2 || in.get(1) != 1) // not an SLP v2 SrvRqst
          continue;
        in.position(12);
        string(in); // language tag
        string(in); // previous responders
        String type = string(in);
        String requested = string(in);
        if (type.equalsIgnoreCase("service:directory-agent")
            && (requested.isEmpty() || !Collections.disjoint(split(scopes), split(requested))))
          send(socket, advert(in.getShort(10) & 0xffff, boot, url, scopes), packet.getSocketAddress());
      } catch (RuntimeException e) {
        System.err.println("Bad request: " + e);
      }
    }
  }

  static void send(DatagramSocket socket, byte[] message, SocketAddress to) throws IOException {
    socket.send(new DatagramPacket(message, message.length, to));
  }

  static List<String> split(String scopes) {
    return Arrays.asList(scopes.trim().toLowerCase().split("\\s*,\\s*"));
  }

  static String string(ByteBuffer in) {
    byte[] bytes = new byte[in.getShort() & 0xffff];
    in.get(bytes);
    return new String(bytes, StandardCharsets.UTF_8);
  }

  /** A DAAdvert: header, error code, boot timestamp, URL, scopes, attributes, SPIs, no auth blocks. */
  static byte[] advert(int xid, int boot, String url, String scopes) {
    ByteBuffer out = ByteBuffer.allocate(1500);
    out.put(new byte[] {2, 8, 0, 0, 0, 0, 0, 0, 0, 0}).putShort((short) xid);
    out.putShort((short) 2).put("en".getBytes()).putShort((short) 0).putInt(boot);
    for (String s : new String[] {url, scopes, "", ""}) {
      byte[] b = s.getBytes(StandardCharsets.UTF_8);
      out.putShort((short) b.length).put(b);
    }
    out.put((byte) 0).putShort(3, (short) out.position());
    return Arrays.copyOf(out.array(), out.position());
  }
}
