package us.quadenia.slp;

/**
 * Thrown when an SLP message cannot be used.
 */
public class ServiceLocationException extends Exception {
  
  public ServiceLocationException(String message) {
    super(message);
  }
}
