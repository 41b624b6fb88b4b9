package us.quadenia.slp;

import java.net.DatagramPacket;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * A received SLP message whose body is read as a DAAdvert.
 */
public class FixedSLPMessage extends SLPMessage {
  
  private static final int DA_ADVERT = 8;
  
  public FixedSLPMessage(DatagramPacket packet) {
    super( packet );
  }
  
  /**
   * Reads the DAAdvert body.
   *
   * @exception ServiceLocationException   Not a DAAdvert, an error code, or cut short
   */
  public void parseSLPMessageBody() throws ServiceLocationException {
    try {
      ByteBuffer in = ByteBuffer.wrap( _buffer );
      if( in.get( 1 ) != DA_ADVERT )
        throw new ServiceLocationException( "Not a DAAdvert: function " + in.get( 1 ) );
      in.position( 12 );
      readString( in ); // language tag
      int errorCode = in.getShort();
      if( errorCode != 0 )
        throw new ServiceLocationException( "DAAdvert with error code " + errorCode );
      _statelessBootTimestamp = in.getInt() & 0xffffffffL;
      _url = readString( in );
      _scopes = readString( in );
      _attributes = readString( in );
      readString( in ); // SPI list
      in.get(); // number of authentication blocks
    } catch( BufferUnderflowException | IndexOutOfBoundsException e ) {
      throw new ServiceLocationException( "DAAdvert cut short" );
    }
  }
  
  public String getURL() {
    return _url;
  }
  
  public long getDAStatelessBootTimestamp() {
    return _statelessBootTimestamp;
  }
  
  public String getScopeList() {
    return _scopes;
  }
  
  public String getAttributeList() {
    return _attributes;
  }
  
  private long _statelessBootTimestamp;
  private String _url;
  private String _scopes;
  private String _attributes;
}
