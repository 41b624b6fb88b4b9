package us.quadenia.slp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import us.quadenia.slp.misc.DAAddress;
import us.quadenia.slp.misc.SLPLogger;

/**
 * Tests one Directory Agent, known already (knownDA) or not (null): sends it a SrvRqst for
 * service:directory-agent with the manager's agent scopes and waits for its DAAdvert. The result
 * is reported to the manager only while the tester's session is still valid.
 */
public class DirectoryAgentTester implements Runnable {
  
  private static final int TIMEOUT = 3000; // ms to wait for the DAAdvert
  
  public DirectoryAgentTester(DirectoryAgentManager manager, DirectoryAgentDescriptor knownDA, DAAddress daAddress, int xid, int sessionId) {
    _manager = manager;
    _knownDA = knownDA;
    _daAddress = daAddress;
    _xid = xid;
    _sessionId = sessionId;
  }
  
  public void run() {
    try {
      FixedSLPMessage reply = null;
      long start = System.currentTimeMillis();
      try( DatagramSocket socket = new DatagramSocket() ) {
        byte[] request = createServiceRequest();
        socket.send( new DatagramPacket( request, request.length, _daAddress.getAddress(), _daAddress.getPort() ) );
        socket.setSoTimeout( TIMEOUT );
        DatagramPacket packet = new DatagramPacket( new byte[1500], 1500 );
        do {
          socket.receive( packet );
          reply = new FixedSLPMessage( packet );
        } while( reply.getXID() != _xid );
        reply.parseSLPMessageBody();
      } catch( IOException | ServiceLocationException e ) {
        SLPLogger.log( "No DAAdvert from " + _daAddress + ": " + e.getMessage() );
        reply = null;
      }
      long responseTime = System.currentTimeMillis() - start;
      
      if( _manager.isValid( _sessionId ) ) {
        if( reply == null ) {
          if( _knownDA != null )
            _manager.directoryAgentDown( _knownDA );
        }
        else if( _knownDA == null ) {
          DirectoryAgentDescriptor DA = new DirectoryAgentDescriptor( _daAddress, reply.getDAStatelessBootTimestamp(),
            reply.getScopeList(), reply.getAttributeList() );
          DA.setResponseTime( responseTime );
          _manager.directoryAgentFound( DA );
        }
        else
          _knownDA.setResponseTime( responseTime );
      }
    } finally {
      _manager.testerFinished();
    }
  }
  
  /**
   * Encodes the SrvRqst: header, then PRList, service type, scope list, predicate and SPI.
   */
  private byte[] createServiceRequest() {
    ByteBuffer out = ByteBuffer.allocate( 1500 );
    out.put( new byte[] { 2, 1, 0, 0, 0, 0, 0, 0, 0, 0 } ).putShort( (short) _xid ); // version, SrvRqst, length, flags, extension
    for( String s : new String[] { "en", "", "service:directory-agent", _manager.getAgentScopes().toString(), "", "" } ) {
      byte[] b = s.getBytes( StandardCharsets.UTF_8 );
      out.putShort( (short) b.length ).put( b );
    }
    out.putShort( 3, (short) out.position() ); // the low bytes of the 3-byte length
    return Arrays.copyOf( out.array(), out.position() );
  }
  
  private DirectoryAgentManager _manager;
  private DirectoryAgentDescriptor _knownDA;
  private DAAddress _daAddress;
  private int _xid;
  private int _sessionId;
}
