package us.quadenia.slp;

/**
 * A list of SLP scopes, written as a comma list.
 */
public class ScopeList {
  
  public ScopeList(String scopes) {
    _scopes = scopes;
  }
  
  /**
   * @return   The scopes as a comma list
   */
  public String toString() {
    return _scopes;
  }
  
  private String _scopes;
}
