package us.quadenia.slp;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Enumeration;

/**
 * Example: prints the DAs found, rebooted or down; hands each datagram on port args[0] to the manager.
 */
public class DirectoryAgentExample implements DirectoryAgentListener {
  
  public static void main(String[] args) throws Exception {
    DatagramSocket socket = new DatagramSocket( Integer.parseInt( args[0] ) );
    DirectoryAgentManager manager = DirectoryAgentManager.getInstance();
    manager.addDirectoryAgentListener( new DirectoryAgentExample() );
    
    Thread.sleep( 1000 ); // the manager's thread starts its first pass; its enumeration ends with it
    System.out.println( "Directory Agents after the first pass:" );
    for( Enumeration e = manager.getDirectoryAgents(); e.hasMoreElements(); )
      System.out.println( "  " + e.nextElement() );
    
    byte[] buffer = new byte[1500];
    while( true ) {
      DatagramPacket packet = new DatagramPacket( buffer, buffer.length );
      socket.receive( packet );
      manager.DAAdvertReceived( new FixedSLPMessage( packet ) );
    }
  }
  
  public void directoryAgentFound(DirectoryAgentDescriptor DA) {
    System.out.println( "found: " + DA );
  }
  
  public void directoryAgentRebooted(DirectoryAgentDescriptor DA) {
    System.out.println( "rebooted: " + DA );
  }
  
  public void directoryAgentDown(DirectoryAgentDescriptor DA) {
    System.out.println( "down: " + DA );
  }
}
