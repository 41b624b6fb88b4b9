/*
 * Names where a Directory Agent listens: a URL used only for display, plus the IP address and port
 * that equality and hashing rest on.
 */
package us.quadenia.slp.misc;

import java.net.InetAddress;

/**
 * Where a Directory Agent listens. Two DAAddresses are equal when address and port are.
 */
public class DAAddress {
  
  public DAAddress(String url, InetAddress address, int port) {
    _url = url;
    _address = address;
    _port = port;
  }
  
  public InetAddress getAddress() {
    return _address;
  }
  
  public int getPort() {
    return _port;
  }
  
  /**
   * Leaves the URL out, so the test can look a DA up with a null URL. Both this method and
   * hashCode need a non-null address.
   */
  public boolean equals(Object other) {
    return (other instanceof DAAddress) && _address.equals(((DAAddress) other)._address)
      && _port == ((DAAddress) other)._port;
  }
  
  public int hashCode() {
    return _address.hashCode() * 31 + _port;
  }
  
  public String toString() {
    return _url + " (" + _address.getHostAddress() + ":" + _port + ")";
  }
  
  private String _url;
  private InetAddress _address;
  private int _port;
}
