/*
 * Holds what is known of one Directory Agent: its address, scope and attribute strings, its
 * stateless boot timestamp and its last measured response time. The boot timestamp and response
 * time can change after construction.
 */
package us.quadenia.slp;

import us.quadenia.slp.misc.DAAddress;

/**
 * What is known of one Directory Agent.
 */
public class DirectoryAgentDescriptor {
  
  public DirectoryAgentDescriptor(DAAddress address, long statelessBootTimestamp, String scopes, String attributes) {
    _daAddress = address;
    _bootStatelessTimestamp = statelessBootTimestamp;
    _scopes = scopes;
    _attributes = attributes;
  }
  
  public DAAddress getDAAddress() {
    return _daAddress;
  }
  
  public long getBootStatelessTimestamp() {
    return _bootStatelessTimestamp;
  }
  
  public void setBootStatelessTimestamp(long timestamp) {
    _bootStatelessTimestamp = timestamp;
  }
  
  /** @param responseTime   in ms */
  public void setResponseTime(long responseTime) {
    _responseTime = responseTime;
  }
  
  /**
   * Gives the address first and the response time last. DirectoryAgentManagerTest matches this
   * text against a pattern, so changing the format breaks that test.
   */
  public String toString() {
    return _daAddress + " scopes " + _scopes + ", boot timestamp " + _bootStatelessTimestamp
      + ", response time " + _responseTime + " ms";
  }
  
  private DAAddress _daAddress;
  private long _bootStatelessTimestamp;
  private String _scopes;
  private String _attributes;
  /**
   * Stays 0 until setResponseTime is called.
   */
  private long _responseTime;
}
