package us.quadenia.slp;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * An SLP v2 message received in a datagram (RFC 2608): its bytes and who sent it.
 */
public class SLPMessage {
  
  public SLPMessage(DatagramPacket packet) {
    _buffer = Arrays.copyOfRange( packet.getData(), packet.getOffset(), packet.getOffset() + packet.getLength() );
    _address = packet.getAddress();
    _port = packet.getPort();
  }
  
  /**
   * @return   The transaction id of the header; 0 for an unsolicited message
   */
  public int getXID() {
    return ByteBuffer.wrap( _buffer ).getShort( 10 ) & 0xffff;
  }
  
  public InetAddress getInetAddress() {
    return _address;
  }
  
  public int getPortNumber() {
    return _port;
  }
  
  /** Drops the message's bytes once they are read. */
  public void recicleMsg() {
    _buffer = null;
  }
  
  /** Reads a string led by its 2-byte length. */
  protected static String readString(ByteBuffer in) {
    byte[] bytes = new byte[in.getShort() & 0xffff];
    in.get( bytes );
    return new String( bytes, StandardCharsets.UTF_8 );
  }
  
  protected byte[] _buffer;
  private InetAddress _address;
  private int _port;
}
