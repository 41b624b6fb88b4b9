package us.quadenia.slp.misc;

/**
 * Logs SLP messages to standard error.
 */
public class SLPLogger {
  
  public static void log(String message) {
    System.err.println("SLP: " + message);
  }
}
