package us.quadenia.slp;

/**
 * Hands out transaction ids (XID) for SLP requests.
 */
public class XIDGenerator {
  
  /**
   * @return   The next XID, from 1 to 65535 and round again. 0 marks an unsolicited message.
   */
  public static synchronized int nextXID() {
    _xid = _xid % 65535 + 1;
    return _xid;
  }
  
  private static int _xid = 0;
}
