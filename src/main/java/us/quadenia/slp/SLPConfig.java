package us.quadenia.slp;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Vector;

import us.quadenia.slp.misc.DAAddress;
import us.quadenia.slp.misc.SLPLogger;

/**
 * The SLP settings, read from the net.slp.* system properties each time they are asked for.
 */
public class SLPConfig {
  
  /**
   * @return   The one SLPConfig, created on first use
   */
  public static synchronized SLPConfig getSLPConfig() {
    if( _this == null ) {
      _this = new SLPConfig();
    }
    return _this;
  }
  
  public ScopeList getScopes() {
    return new ScopeList( System.getProperty( "net.slp.useScopes", "DEFAULT" ) );
  }
  
  public boolean isUsingPassiveDADetection() {
    return Boolean.parseBoolean( System.getProperty( "net.slp.passiveDADetection", "true" ) );
  }
  
  /**
   * @return   Interval between active DA discoveries, in ms
   */
  public long getDAActiveDiscoveryInterval() {
    return Long.parseLong( System.getProperty( "net.slp.DAActiveDiscoveryInterval", "900" ) ) * 1000;
  }
  
  /**
   * @return   The DAAddresses of the statically configured DAs
   */
  public Enumeration getDAAddressList() {
    Vector list = new Vector();
    int port = Integer.parseInt( System.getProperty( "net.slp.port", "427" ) );
    for( String host : System.getProperty( "net.slp.DAAddresses", "" ).split( "," ) ) {
      host = host.trim();
      if( host.isEmpty() )
        continue;
      try {
        list.addElement( new DAAddress( "service:directory-agent://" + host + ":" + port, InetAddress.getByName( host ), port ) );
      } catch( UnknownHostException e ) {
        SLPLogger.log( "Unknown DA host: " + host );
      }
    }
    return list.elements();
  }
  
  private static SLPConfig _this = null;
}
